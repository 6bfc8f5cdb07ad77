package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import apps.utils.ConfigHelper;
import cn.selnorex.pedometer.AppTestBase;
import stubs.cloud.CloudServer;

public class LoginJobTest extends AppTestBase {

    @Test
    public void logsInFromTheFormToTheDashboard() {
        CloudServer.Account account = newAccount();
        logIn(account);
        assertEquals(account.email, ConfigHelper.getSharePref(app, "setting", "login_username_key", ConfigHelper.DATA_STRING));
    }
}
