// Stand-in server (not part of the app): accounts and sessions (login, register, third-party login, logout, user edits, devices) and the WeChat/Baidu sign-in hosts.
package stubserver;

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
        String name = "uuu" + platform + openid;
        Store.User u = st.userByName(name);
        if (u == null) {
            u = st.addUser(name, Store.hex(12), name + st.config.get("NoEmail"), "authenticated user");
            u.openid = openid;
        }
        return Res.json(st.loginReply(u));
    }

    private Res update(Req r, Store.User u) {
        String name = r.p("name"), pass = r.p("pass"), mail = r.p("mail");
        String mobile = r.p("field_user_mobile", "und", "0", "value");
        String backup = r.p("field_user_backup", "und", "0", "value");
        boolean guarded = !name.isEmpty() && !name.equals(u.name) || !pass.isEmpty() || !mail.isEmpty() && !mail.equals(u.mail)
                || !mobile.isEmpty() || !backup.isEmpty();
        if (guarded && !u.pass.equals(r.p("current_pass"))) return Res.error(406, "当前密码不正确");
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

    /** sns/oauth2/access_token and sns/userinfo (WeChat), rest/2.0/passport/users/getLoggedInUser (Baidu). */
    Res external(Req r) {
        String token = r.p("access_token");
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
            String openid = st.wxTokens.get(token);
            if (openid == null) return Res.json(obj("errcode", 40001, "errmsg", "invalid credential"));
            return Res.json(obj("openid", openid, "nickname", "微信用户", "sex", 1, "headimgurl", "", "unionid", "u" + openid));
        }
        if (r.path.equals("rest/2.0/passport/users/getLoggedInUser")) {
            if (token.isEmpty()) return Res.json(obj("error_code", 110, "error_msg", "Access token invalid or no longer valid"));
            return Res.json(obj("uid", String.valueOf(Math.abs((long) token.hashCode())), "uname", "百度用户", "portrait", ""));
        }
        return Res.error(404, "Not found");
    }
}
