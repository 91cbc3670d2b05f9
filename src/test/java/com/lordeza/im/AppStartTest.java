/*
 * Starts the whole application and checks it end to end: a seeded account gets code "0" and an
 * empty group list, and the Swagger JSON and UI pages are served.
 */
package com.lordeza.im;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.IntegrationTest;
import org.junit.jupiter.api.Test;

class AppStartTest extends IntegrationTest {

    @Test
    void contextStartsAndAnExistingControllerAnswersFromTheDatabase() {
        String userId = uniq("u");
        // The account is inserted directly so the controller finds a user with no groups, which is
        // why data must be empty.
        jdbc.update("INSERT INTO im_account (id, app_id, user_id, sdk_account) VALUES (?, 'app-doctor', ?, ?)",
                uniq("a"), userId, userId + "*EHOS_DOCTOR");
        JSONObject reply = JSON.parseObject(rest.getForObject("/imgroup/groupList?userId=" + userId, String.class));
        assertThat(reply.getString("code")).isEqualTo("0");
        assertThat(reply.getJSONArray("data")).isEmpty();
        assertThat(rest.getForObject("/v2/api-docs?group=IM相关接口", String.class)).contains("/imapi/saveimsession")
                .contains("示例平台 RESTful APIs");
        assertThat(rest.getForObject("/swagger-ui.html", String.class)).contains("springfox-swagger-ui");
    }
}
