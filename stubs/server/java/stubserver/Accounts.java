// Stand-in server (not part of the app): accounts and sessions (login, register, third-party login, logout, user edits, password reset, devices), the SMS code service and the WeChat/Baidu sign-in hosts.
package stubserver;

import java.util.Map;

import static stubserver.Json.arr;
import static stubserver.Json.obj;

final class Accounts {
    private final Store st;

    Accounts(Store st) {
        this.st = st;
    }

    Res handle(Req r) {
        String what = r.seg(1);
        if (what.equals("setUserDevice")) {
            st.devices.add(obj("device", r.params.get("device"), "uid", r.user == null ? "0" : r.user.uid));
            return Res.json(arr(true));
        }
        if (what.equals("umeng_setDeviceID")) {
            if (r.user == null) return Res.error(403, "Access denied for user anonymous");
            r.user.pushId = r.p("device_id");
            return Res.json(arr(true));
        }
        if (what.equals("change_user_information")) return changeInformation(r, st.users.get(r.seg(2)));
        switch (r.seg(2)) {
            case "login": return login(r);
            case "register":
            case "register_with_code": return register(r);
            case "login_3rd": return loginThird(r);
            case "logout":
                if (r.session == null) return Res.error(406, "User is not logged in.");
                st.sessions.remove(r.session.id());
                return Res.json(arr(true));
            case "request_new_password": return requestNewPassword(r);
            case "token":
                return r.session == null ? Res.error(403, "Access denied for user anonymous") : Res.json(obj("token", r.session.token()));
            default:
                Store.User u = st.users.get(r.seg(2));
                if (u == null) return Res.error(404, "There is no user with ID " + r.seg(2) + ".");
                if (r.user == null || (r.user != u && !st.isManager(r.user))) return Res.error(403, "Access denied for user " + (r.user == null ? "anonymous" : r.user.name));
                return r.method.equals("PUT") ? update(r, u) : Res.json(st.userJson(u));
        }
    }

    private Res login(Req r) {
        Store.User u = st.userByName(r.p("username"));
        if (u == null || !u.pass.equals(r.p("password"))) return Res.error(401, "Wrong username or password.");
        if (r.params.get("device") != null) u.device = r.p("device");
        return Res.json(st.loginReply(u));
    }

    private Res register(Req r) {
        String name = r.p("name").trim(), pass = r.p("pass");
        if (name.isEmpty() || pass.isEmpty()) return Res.error(406, "用户名和密码不能为空");
        if (st.userByName(name) != null) return Res.error(406, "用户名 " + name + " 已被使用");
        if (!codeOk(r.p("phone"), r.p("code"))) return Res.error(406, "验证码错误");
        String mail = r.p("mail").isEmpty() ? name + st.config.get("NoEmail") : r.p("mail");
        Store.User u = st.addUser(name, pass, mail, "authenticated user");
        u.mobile = r.p("phone");
        u.device = r.p("device");
        st.award(u, 100, "注册奖励", "新用户注册赠送积分");
        String code = r.p("title");
        for (Store.User ref : st.users.values()) {
            if (!code.isEmpty() && ref != u && ref.rid.equals(code)) st.award(ref, 50, "推荐奖励", "推荐新用户 " + name);
        }
        return Res.json(obj("user", st.loginReply(u)));
    }

    /** Third-party login: platform (qq, wx, xl, bd) and openid; the account is uuu<platform><openid>, made on first use. */
    private Res loginThird(Req r) {
        String platform = r.p("platform").isEmpty() ? r.p("type") : r.p("platform");
        String openid = r.p("openid");
        if (openid.isEmpty() || !platform.matches("qq|wx|xl|bd")) return Res.error(406, "需要 platform(qq|wx|xl|bd) 和 openid");
        if (platform.equals("wx") && !r.p("access_token").isEmpty() && !openid.equals(st.wxTokens.get(r.p("access_token")))) {
            return Res.error(401, "access_token 与 openid 不符");
        }
        if (platform.equals("bd") && !r.p("access_token").isEmpty() && !openid.equals(baiduUid(r.p("access_token")))) {
            return Res.error(401, "access_token 与 openid 不符");
        }
        String name = "uuu" + platform + openid;
        Store.User u = st.userByName(name);
        boolean created = u == null;
        if (created) {
            u = st.addUser(name, Store.hex(12), name + st.config.get("NoEmail"), "authenticated user");
            u.openid = openid;
        }
        Map<String, Object> reply = st.loginReply(u);
        if (created) reply.put("new_user", true);
        return Res.json(reply);
    }

    /** Mails a one-time reset link to the account named by user name or e-mail (Drupal's user/request_new_password). */
    private Res requestNewPassword(Req r) {
        String account = r.p("name").trim();
        Store.User u = st.userByName(account);
        for (Store.User each : st.users.values()) if (u == null && each.mail.equalsIgnoreCase(account)) u = each;
        if (u == null || account.isEmpty()) return Res.error(406, "没有名为 " + account + " 的用户或邮箱");
        // Unlike Drupal, whose reset link ends in a hash it can check, the last part here is
        // random, and the mail is only stored in st.mails.
        String link = (r.base != null ? r.base : "http://127.0.0.1/") + "user/reset/" + u.uid + "/" + Store.now() + "/" + Store.hex(16);
        st.mails.add(obj("to", u.mail, "subject", "重置 " + u.name + " 的密码", "body", "请打开以下链接设置新密码：" + link));
        return Res.json(arr(true));
    }

    /** The SMS service the app's SMS SDK asks to text a code (sms/send {zone, phone}); the phone's owner reads it. */
    Res sms(Req r) {
        String phone = r.p("phone");
        if (!r.seg(1).equals("send") || !phone.matches("1\\d{10}")) return Res.json(406, obj("status", 457, "error", "手机号码格式错误"));
        st.smsCodes.put(phone, String.format("%04d", new java.security.SecureRandom().nextInt(10000)));
        return Res.json(obj("status", 200));
    }

    /** A code is needed with a phone and must be the one last texted to it (without a phone: any code texted and not yet used). */
    private boolean codeOk(String phone, String code) {
        if (code.isEmpty()) return phone.isEmpty();
        String key = phone;
        if (phone.isEmpty()) {
            for (Map.Entry<String, String> e : st.smsCodes.entrySet()) if (e.getValue().equals(code)) key = e.getKey();
        }
        if (!code.equals(st.smsCodes.get(key))) return false;
        st.smsCodes.remove(key);
        return true;
    }

    private Res update(Req r, Store.User u) {
        String name = r.p("name"), pass = r.p("pass"), mail = r.p("mail");
        String mobile = r.p("field_user_mobile", "und", "0", "value");
        String backup = r.p("field_user_backup", "und", "0", "value");
        boolean guarded = !name.isEmpty() && !name.equals(u.name) || !pass.isEmpty() || !mail.isEmpty() && !mail.equals(u.mail)
                || !mobile.isEmpty() || !backup.isEmpty();
        if (guarded && !u.pass.equals(r.p("current_pass"))) return Res.error(406, "当前密码不正确");
        if (!r.p("code").isEmpty() && !codeOk("", r.p("code"))) return Res.error(406, "验证码错误");
        if (!name.isEmpty() && !name.equals(u.name)) {
            if (st.userByName(name) != null) return Res.error(406, "用户名 " + name + " 已被使用");
            u.name = name;
        }
        if (!pass.isEmpty()) u.pass = pass;
        if (!mail.isEmpty()) u.mail = mail;
        if (!mobile.isEmpty()) u.mobile = mobile;
        if (!backup.isEmpty()) u.backup = backup;
        String sex = r.p("field_user_child1_sex", "und", "0", "value");
        if (!sex.isEmpty()) u.sex = sex;
        String birth = r.p("field_user_child1_birth", "und", "0", "value", "date");
        if (birth.isEmpty()) birth = r.p("field_user_child1_birth", "und", "0", "value");
        if (!birth.isEmpty()) u.birth = birth.length() <= 10 ? birth + " 00:00:00" : birth;
        String school = r.p("field_user_child1_school_year", "und", "0", "value");
        if (!school.isEmpty()) u.school = school;
        return Res.json(st.userJson(u));
    }

    /** Edits of a third-party account (no password): data[mail], data[phone]/data[mobile], data[backup]. */
    private Res changeInformation(Req r, Store.User u) {
        if (u == null) return Res.error(404, "There is no user with ID " + r.seg(2) + ".");
        if (r.user != u) return Res.error(403, "Access denied for user " + (r.user == null ? "anonymous" : r.user.name));
        if (!u.openid.isEmpty() && !u.openid.equals(r.p("openid"))) return Res.error(406, "openid 与账号不符");
        String mail = r.p("data", "mail"), phone = r.p("data", "phone").isEmpty() ? r.p("data", "mobile") : r.p("data", "phone");
        if (!mail.isEmpty()) u.mail = mail;
        if (!phone.isEmpty()) u.mobile = phone;
        if (!r.p("data", "backup").isEmpty()) u.backup = r.p("data", "backup");
        return Res.json(obj("values", st.userJson(u)));
    }

    /** The Baidu user a token signs in: the id it ends in after its last dot, as in Baidu's tokens. */
    private static String baiduUid(String token) {
        String uid = token.substring(token.lastIndexOf('.') + 1);
        return uid.matches("\\d+") ? uid : String.valueOf(Math.abs((long) token.hashCode()));
    }

    /** sns/oauth2/access_token and sns/userinfo (WeChat), rest/2.0/passport/users/getLoggedInUser (Baidu). */
    Res external(Req r) {
        String token = r.p("access_token");
        // Unlike WeChat, which needs appid, secret and grant_type to exchange a code, this ignores
        // them and derives the openid from the code alone, so the same code always maps to the
        // same openid while each call issues a new token.
        if (r.path.equals("sns/oauth2/access_token")) {
            String code = r.p("code");
            if (code.isEmpty()) return Res.json(obj("errcode", 40029, "errmsg", "invalid code"));
            String openid = "o" + Integer.toHexString(code.hashCode());
            String t = Store.hex(32);
            st.wxTokens.put(t, openid);
            return Res.json(obj("access_token", t, "expires_in", 7200, "refresh_token", Store.hex(32), "openid", openid,
                    "scope", "snsapi_userinfo", "unionid", "u" + openid));
        }
        if (r.path.equals("sns/userinfo")) {
            // WeChat's sns/userinfo also takes an openid; here it is ignored and the token alone
            // picks the user.
            String openid = st.wxTokens.get(token);
            if (openid == null) return Res.json(obj("errcode", 40001, "errmsg", "invalid credential"));
            return Res.json(obj("openid", openid, "nickname", "微信用户", "sex", 1, "headimgurl", "", "unionid", "u" + openid));
        }
        if (r.path.equals("rest/2.0/passport/users/getLoggedInUser")) {
            if (token.isEmpty()) return Res.json(obj("error_code", 110, "error_msg", "Access token invalid or no longer valid"));
            // Unlike Baidu, which looks the token up, any non-empty token is accepted here and its
            // uid comes from baiduUid.
            return Res.json(obj("uid", baiduUid(token), "uname", "百度用户", "portrait", ""));
        }
        return Res.error(404, "Not found");
    }
}
