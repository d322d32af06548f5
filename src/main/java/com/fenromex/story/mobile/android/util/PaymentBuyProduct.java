/*
 * Places an order for one unit of a product through an asynchronous request. When the reply
 * carries a non-empty file_path, it passes the story id, random id, path and buy URL to
 * CallService2DownLoad. Otherwise it shows a toast with the server's msg or a fixed fallback text.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;

import com.fenromex.story.mobile.android.biz.CallService2DownLoad;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentBuyProduct {
    private Context context;

    public PaymentBuyProduct(Context context)
    {
        this.context = context;
    }


    public void buy(final String nid,String method,String productID,final String randomID,final String urlBuy)
    {
        RequestManager requestManager = RequestManager.getInstance(context);

        HashMap<String, String> map = new HashMap<String, String>();


        map.put("story_id", nid);
        map.put("payment_method", method);
        map.put("product_id", productID);
        // The quantity is always one.
        map.put("quantity","1");

        requestManager.requestAsyn("ss/entity_services_commerce_order/", 3, map, new RequestManager.ReqCallBack<String>()
        {
            @Override
            public void onReqSuccess(String result) {

                LogUtil.e(result);
                JSONObject jsonObject = null;
                String filePath ="";
                try
                {
                    jsonObject = new JSONObject(result);
                    filePath = jsonObject.getString("file_path");
                    // Only a non-empty path starts the download. A missing key makes getString
                    // throw, which leaves filePath as "".
                    if(!"".equals(filePath))
                    {
                        new CallService2DownLoad(context).parseStoryUrlDownloadForRandom(nid,randomID,filePath,urlBuy);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                } finally {
                    // The finally block runs after success or a parse failure. The message comes
                    // from "msg" only when the reply parsed as JSON; otherwise the fallback text
                    // is shown.
                    if("".equals(filePath))
                    {
                        String failmsg = "登陆失败";
                        if(jsonObject!=null)
                        {
                            try {
                                failmsg = jsonObject.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        CustomToast.showToast(context, failmsg);
                    }
                }

            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                // A failed request shows a fixed text, and the error is only logged.
                CustomToast.showToast(context, "支付失败");
            }
        });
    }


}
