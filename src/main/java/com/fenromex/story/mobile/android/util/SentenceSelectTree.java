/*
 * Splits text into short display lines and hands them to a Handler. getData runs initSecond, which
 * deletes all whitespace and then cuts the text into windows of at most MAX characters. Each
 * window ends at the first literal backslash-n, or else at the last 。？！, or else at the last ：；,
 * or else at the last ，”, or else at a hard cut. The list is posted as message 9969. hasMore and
 * temOK are instance state shared across the loop. initFirst, check and initSecond(int) form a
 * separate splitter that cuts by punctuation and then merges or splits the pieces.
 */
package com.fenromex.story.mobile.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SentenceSelectTree {
	private String sentence, baseSentence;
	
	private ArrayList<String> data;
	private Handler mHandler;
	/**
	 * The longest window initSecond takes.
	 */
	private int  MAX = 32;
	/**
	 * hasMore is never set back to true, so a second getData on the same instance posts an empty
	 * list.
	 */
	boolean hasMore = true;
	boolean temOK = false;
	public SentenceSelectTree(String sentence,Handler m){
		this.baseSentence = sentence;
		this.sentence = sentence;
		data = new ArrayList<String>();
		mHandler = m;
	}
	
	public void getData(){
		data  = initSecond();
		// getData runs on the caller's thread; the list is read on the Handler's thread.
		Message msg = new Message();
		msg.what = 9969;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 剔除多余的空格
	 * */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// The result of this first pass is replaced below, because the second pass also reads
			// the original str.
			Pattern p = Pattern.compile("\\n*");// "\\n*"--换行或空
			Matcher m = p.matcher(str);
			dest = m.replaceAll("\n");
		}
		if (str != null) {
			// Matches whitespace runs, including newlines, and also empty strings. Replacing them
			// with "" deletes all whitespace, so "a b\nc" becomes "abc". A null str gives "".
			Pattern p = Pattern.compile("\\s*|\t|\r|");// 去除 空格  制表符 回车 换行
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	private ArrayList<String>initSecond(){
		
		ArrayList<String> newData = new ArrayList<String>();
		sentence = replaceBlank(sentence);
		
		while (hasMore) {
			LogUtil.e("sentence.length():"+sentence.length());
			
			String first = "";
			// Text no longer than MAX becomes the last line and ends the loop. Empty text adds a
			// single "" line.
			if(sentence.length()> MAX){
				LogUtil.e(sentence);
				first = sentence.substring(0,MAX);		
			}else{
				first = sentence.substring(0,sentence.length());
				newData.add(first);
				hasMore = false;
			}

			
			if(hasMore){
				int j = MAX;
				// "\\n" is the two characters backslash and n, not a newline. If they appear
				// inside the window after its first character, the line ends just before them.
				if(first.indexOf("\\n", 1) > 0){
					j = first.indexOf("\\n", 1);
					LogUtil.e("0结束："+j);
					temOK = true;
				}
				
				LogUtil.e("j:"+j);
				int i;
				// Scans the window backward. Setting j = i cuts just after the mark, so a 。 at
				// index 9 gives a 10-character line.
				if(!temOK){
					i = first.length();
					while(i>0){
						String temp = first.substring(i-1,i);
						if(temp.equals("。")||temp.equals("？")||temp.equals("！")){
							LogUtil.e(temp);
							j = i;
							temOK = true;
							LogUtil.e("1结束："+j);
							break;
						}
						i--;
					}
				}
				
				LogUtil.e("j:"+j);
				if(!temOK){
					i = first.length();
					while(i>0){
						String temp = first.substring(i-1,i);
						if(temp.equals("：")||temp.equals("；")){
							LogUtil.e(temp);
							j = i;
							temOK = true;
							LogUtil.e("2结束："+j);
							break;
						}
						i--;
					}
				}
				
				LogUtil.e("j:"+j);
				if(!temOK){
					i = first.length();
					while(i>0){
						String temp = first.substring(i-1,i);
						if(temp.equals("，")||temp.equals("”")){
							LogUtil.e(temp);
							j = i;
							temOK = true;
							LogUtil.e("3结束："+j);
							break;
						}
						i--;
					}
				}
				
				LogUtil.e("结束："+j);
				LogUtil.e("j:"+j);
				// If no rule matched, j is still MAX and the cut is hard at 32 characters. The
				// rest of the text goes on to the next pass, and temOK is cleared for it.
				first = first.substring(0,j);
				LogUtil.e(first);
				sentence = sentence.substring(j,sentence.length());
				LogUtil.e(sentence);
				newData.add(first);
				temOK = false;
			}
			
		}
		return newData;
	}
	
	/**
	 * Appends 。 unless the text already ends in one of the six marks. It then repeatedly cuts the
	 * piece that ends at the earliest mark still present. An empty sentence makes the first
	 * substring call throw.
	 */
	private ArrayList<String> initFirst(){
		ArrayList<String> am = new ArrayList<String>();
		sentence  = replaceBlank(sentence);
		String lastOne = sentence.substring(sentence.length()-1,sentence.length());
		
		LogUtil.e("lastOne : "+lastOne);
		if(!(lastOne.equals("。")||lastOne.equals("？")||lastOne.equals("！")||lastOne.equals("："))
				&&!(lastOne.equals("；")||lastOne.equals("，"))){
			sentence = sentence+"。";
		}
		
		while(sentence.indexOf("。")!=-1||sentence.indexOf("？")!=-1||sentence.indexOf("！")!=-1
				||sentence.indexOf("，")!=-1||sentence.indexOf("：")!=-1||sentence.indexOf("；")!=-1){

			int p1 = sentence.indexOf("。");
			int p2 = sentence.indexOf("？");
			int p3 = sentence.indexOf("！");
			int p4 = sentence.indexOf("，");
			int p5 = sentence.indexOf("：");
			int p6 = sentence.indexOf("；");
			// A missing mark is given position 10000 so that it loses every comparison for the
			// earliest mark.
			p1 = p1==-1?10000:p1;
			p2 = p2==-1?10000:p2;
			p3 = p3==-1?10000:p3;
			p4 = p4==-1?10000:p4;
			p5 = p5==-1?10000:p5;
			p6 = p6==-1?10000:p6;
			// Picks the earliest mark; a tie goes to the lower number.
			int max = 0;
			if(p1<=p2&&p1<=p3&&p1<=p4&&p1<=p5&&p1<=p6)
				max = 1;
			else if(p2<=p1&&p2<=p3&&p2<=p4&&p2<=p5&&p2<=p6)
				max = 2;
			else if(p3<=p2&&p3<=p1&&p3<=p4&&p3<=p5&&p3<=p6)
				max = 3;
			else if(p4<=p2&&p4<=p3&&p4<=p1&&p4<=p5&&p4<=p6)
				max = 4;
			else if(p5<=p2&&p5<=p3&&p5<=p4&&p5<=p1&&p5<=p6)
				max = 5;
			else if(p6<=p2&&p6<=p3&&p6<=p4&&p6<=p5&&p6<=p6)
				max = 6;
			LogUtil.e("max:"+max);
			
			LogUtil.e("sentence:"+sentence);
			switch (max) {
			case 1:

				if(sentence.indexOf("。")!=-1){
					int i = sentence.indexOf("。")+1;
					
					LogUtil.e(sentence.substring(0, i));
					i = initSecond(i);
					LogUtil.e(sentence.substring(0, i));
					am.add(sentence.substring(0, i));
					sentence = sentence.substring(i,sentence.length());
				}
				
				break;
			case 2:

				if(sentence.indexOf("？")!=-1){
					int i = sentence.indexOf("？")+1;
					i = initSecond(i);
					am.add(sentence.substring(0, i));
					sentence = sentence.substring(i,sentence.length());
				}
				
				break;
			case 3:
	
				if(sentence.indexOf("！")!=-1){
					int i = sentence.indexOf("！")+1;
					i = initSecond(i);
					am.add(sentence.substring(0, i));
					sentence = sentence.substring(i,sentence.length());
				}
				
				break;
			case 4:

				if(sentence.indexOf("，")!=-1){
					int i = sentence.indexOf("，")+1;	
					i = initSecond(i);
					am.add(sentence.substring(0, i));
					sentence = sentence.substring(i,sentence.length());
				}
				
				break;
			case 5:

				if(sentence.indexOf("：")!=-1){
					int i = sentence.indexOf("：")+1;
					i = initSecond(i);
					am.add(sentence.substring(0, i));
					sentence = sentence.substring(i,sentence.length());
				}
				
				break;
			case 6:

				if(sentence.indexOf("；")!=-1){
					int i = sentence.indexOf("；")+1;
					i = initSecond(i);
					am.add(sentence.substring(0, i));
					sentence = sentence.substring(i,sentence.length());
				}
				
				break;
			default:
				break;
			}
		}
		
		
		
		// Pieces under 16 characters take in up to two following pieces while each join stays
		// under 30; i++ skips each piece that was absorbed. Pieces over 30 characters are cut at
		// 30, and the right part replaces the piece so that i-- checks it again. For example, 70
		// characters give 30, 30 and then 10.
		ArrayList<String> newData = new ArrayList<String>();
		for(int i = 0;i<am.size();i++){
			String temp = am.get(i);
			LogUtil.e(temp);
			if(temp.length()<16){
				if(i+1<am.size()){
					String news = check(temp, i, am);
					if(!temp.equals(news)){
						temp = news;
						i++;
						
						news = check(temp, i, am);
						if(!temp.equals(news)){
							temp = news;
							i++;
							newData.add(temp);
						}else{
							newData.add(temp);
						}
					}else{
						newData.add(temp);
					}
				}else{
					newData.add(temp);
				}
			}else if(temp.length()>30){
				String leftPart = temp.substring(0, 30);
				String rightPart = temp.substring(30, temp.length());
				LogUtil.e("分割left："+leftPart);
				LogUtil.e("分割right："+rightPart);
				newData.add(leftPart);
				am.remove(i);
				am.add(i,rightPart);
				i--;
			}else{
				newData.add(temp);
			}
		}
		return newData;
	}
	
	/**
	 * Returns str joined with the next piece if the join is under 30 characters; otherwise it
	 * returns str unchanged. The caller spots a merge by comparing the strings.
	 */
	private String check(String str,int i,ArrayList<String> am){
		if(i+1<am.size()){
			String newStr = am.get(i+1);
			newStr = str+newStr;
			if(newStr.length()<30){
				str = newStr;
			}
		}
		return str;
	}
	
	/**
	 * i is the index just past a mark. If the next character is also a mark or a quote, the cut
	 * moves one further, so ！” stays together. The last character of the text is never taken in
	 * this way.
	 */
	private int initSecond(int i){
		int a = i;
		
		if(i+1<sentence.length()){
			String b = sentence.substring(i,i+1);
			LogUtil.e("b:"+b);
			if(b.equals("。")||b.equals("？")||b.equals("！")||b.equals("：")||b.equals("；")||b.equals("，")||b.equals("“")||b.equals("”")){
				LogUtil.e("a++");
				a++;
			}
		}
		
		return a;
	}
	
	
}
