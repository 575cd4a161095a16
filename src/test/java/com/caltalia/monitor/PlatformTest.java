/*
 * Checks the platform commands (sign-in and password change, the affiliate tree, shop and channel
 * lists, arming and users) by comparing each call's immediate answer with the reply message that
 * follows. Requests that carry an id expect the reply to end with that id. The tests that change
 * state read it back through a second command: arming through the alarm status and history, and
 * users through the user list.
 */
package com.caltalia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The platform SDK's jobs: sign-in, the affiliate tree, shops, cameras, arming and users. */
public class PlatformTest extends DartSide {

    /**
     * Signs in as a fixed user against localhost with p2p off; only the password varies.
     */
    private Object login(String password) {
        return call("login", "username", "boss", "password", password, "ip", "localhost", "api", "api",
                "port", 80, "isp2p", false, "deviceid", "dev1", "mode", 0, "picture_path", "/tmp");
    }

    @Test
    public void loginLogoutAndEmptyPasswordRefused() {
        assertEquals(0L, login("secret"));
        // A success answers 0L at once; the outcome then arrives as a separate getLoginResult
        // message.
        assertEquals("login getLoginResult {\"result\":0, \"resaon\":\"success\"}", await("login"));
        assertEquals(0, call("logout"));
        // After logout a password change is refused with ret -1.
        assertTrue(call("modifypassword", "password_old", "secret", "password_new", "x").toString().contains("\"ret\":-1"));

        // An empty password is refused at once with -1L, and the result message carries -3.
        assertEquals(-1L, login(""));
        assertTrue(await("login").startsWith("login getLoginResult {\"result\":-3"));
    }

    @Test
    public void modifypasswordChecksTheOldPassword() {
        login("first");
        assertEquals("{\"ret\":0}", call("modifypassword", "password_old", "first", "password_new", "second"));
        // Once the password has changed to "second", the old one is refused with ret -2 and a
        // reason.
        String refused = (String) call("modifypassword", "password_old", "first", "password_new", "third");
        assertTrue(refused, refused.startsWith("{\"ret\":-2, \"reason\":"));
    }

    @Test
    public void weixinunbindAnswersTheSdkResult() {
        assertEquals("{\"ret\":0}", call("weixinunbind"));
    }

    @Test
    public void treeShopsAndChannelsComeBackWithTheirIds() {
        assertEquals(0, call("getaffilicatetree", "id", 7));
        String tree = await("device getAffiliateTree");
        // The request id 7 ends the reply, tying it to this request.
        assertTrue(tree, tree.contains("\"name\":\"Caltalia\"") && tree.endsWith("\"id\":7}"));

        assertEquals(0, call("getshoplist", "affilicateid", 3, "id", 8));
        String shops = await("device getShopList");
        assertTrue(shops, shops.contains("Roma Termini") && shops.endsWith("\"id\":8}"));
        // Only affiliate 3's shops are listed: Roma Termini appears, and Milano does not.
        assertFalse(shops, shops.contains("Milano"));

        assertEquals(0, call("getchannellist", "shopid", 101, "id", 9));
        String channels = await("camera getChannelist");
        // The shop's channel list holds both a type 0 and a type 1 entry.
        assertTrue(channels, channels.contains("{\"uuid\":\"CAL-0101-01\",\"type\":0")
                && channels.contains("\"type\":1") && channels.endsWith("\"id\":9}"));
    }

    @Test
    public void armingShowsInAlarmStatusAndHistory() {
        assertEquals(0, call("armingset", "shopid", 102, "id", 5));
        assertEquals("device defendresult {\"status\":0, \"id\":5}", await("device defendresult"));
        call("getshopsalarmstatus", "affilicateid", 2, "id", 6);
        // The alarm status of affiliate 2 shows shop 102 armed after armingset.
        assertTrue(await("device getshopsalarm").contains("{\"shopid\":102,\"armed\":1}"));

        assertEquals(0, call("armingremove", "shopid", 102, "id", 5));
        await("device defendresult");
        call("getshopsalarmstatus", "affilicateid", 2, "id", 6);
        assertTrue(await("device getshopsalarm").contains("{\"shopid\":102,\"armed\":0}"));

        assertEquals(0, call("getarminghistory", "shopid", 102, "type", 0, "pageindex", 1, "id", 4));
        String history = await("device getshoparminghistory");
        // The history lists the newest change first: the disarm (armed 0) before the arm (armed
        // 1).
        assertTrue(history, history.matches(".*\"list\":\\[\\{\"time\":\"[^\"]+\",\"armed\":0\\},\\{\"time\":\"[^\"]+\",\"armed\":1\\}.*\"id\":4\\}"));
    }

    @Test
    public void usersAreListedAddedAndRemoved() {
        assertEquals(0, call("useradd", "shopid", 201, "userid", 77, "isadmin", false, "tel", "3331234", "name", "Paolo", "id", 3));
        assertEquals("device userresult {\"result\":{\"shopid\":201,\"userid\":77}, \"status\":0, \"id\":3}", await("device userresult"));
        call("userlistget", "shopid", 201, "pageindex", 0, "id", 2);
        String list = await("device getUserlist");
        // An added non-admin user is listed with ismanager 0 and the tel as phone.
        assertTrue(list, list.contains("{\"userid\":77,\"name\":\"Paolo\",\"phone\":\"3331234\",\"ismanager\":0}") && list.endsWith("\"id\":2}"));

        assertEquals(0, call("userdel", "shopid", 201, "userid", 77, "id", 3));
        assertTrue(await("device userresult").contains("\"status\":0"));
        call("userlistget", "shopid", 201, "pageindex", 0, "id", 2);
        // After userdel the same page no longer holds the user.
        assertFalse(await("device getUserlist").contains("Paolo"));
    }
}
