/*
 * Integration tests for the group endpoints: creating a group, changing members and speaking
 * rights, paging members, listing, renaming and destroying groups, and the asynchronous member
 * check. Each test builds its own three-member group through create, which posts creatGroup and
 * keeps the users, their sdk accounts, the reply and the ids in a Group. Results are checked on
 * three sides: rows read with jdbc, the cloud state returned by StandIn.state() (groups and
 * accounts under key 1400000001, plus received mails), and the replies. Background work is waited
 * for with await, which polls a condition.
 */
package com.lordeza.im.group;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.pojo.bo.CheckGroupMembersBO;
import com.lordeza.im.support.IntegrationTest;
import com.lordeza.im.support.StandIn;
import com.lordeza.im.task.AsyncTask;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.DigestUtils;

/** Jobs 34-36: the /imgroup endpoints against the IM cloud stand-in (stubs/standin.py). */
class IMGroupControllerTest extends IntegrationTest {

    /**
     * Called directly so the member check runs without going through an endpoint.
     */
    @Autowired
    private AsyncTask asyncTask;

    /**
     * The executor behind the program's async tasks; its active count and queue show when
     * background work has finished.
     */
    @Autowired
    @Qualifier("myTaskAsyncPool")
    private ThreadPoolTaskExecutor taskPool;

    @Test
    void creatGroupMakesTheCloudGroupMutesMembersWithoutPermissionAndComposesTheLogo() throws Exception {
        Group g = create("ptlt");

        LocalDate today = LocalDate.now();
        // The logo URL sits under StandIn.URL + "/oss/<year>/<month>/<day>/" with month and day
        // unpadded (getMonthValue, getDayOfMonth) and ends in ".jpg".
        assertThat(g.reply.getString("headsUrl")).endsWith(".jpg")
                .startsWith(StandIn.URL + "/oss/" + today.getYear() + "/" + today.getMonthValue() + "/" + today.getDayOfMonth() + "/");
        Map<String, Object> session = jdbc.queryForMap("SELECT * FROM im_session WHERE id = ?", g.sessionId);
        assertThat(session).containsEntry("type", "2").containsEntry("group_id", g.groupId)
                .containsEntry("room_num", g.reply.getLong("roomNum")).containsEntry("group_name", "name-" + g.treatmentId)
                .containsEntry("group_logo", g.reply.getString("headsUrl")).containsEntry("create_user", g.users.get(0));
        // Talk permission per member as given at creation: creator 1, patient 0, second doctor 1.
        assertThat(members(g.sessionId)).containsExactlyInAnyOrder(g.sdk(0) + "=1", g.sdk(1) + "=0", g.sdk(2) + "=1");
        // Each of the three members has a sig after creation.
        assertThat(jdbc.queryForObject("SELECT COUNT(DISTINCT s.account_id) FROM im_member m JOIN im_sig s ON s.account_id = m.account_id"
                + " WHERE m.session_id = ?", Integer.class, g.sessionId)).isEqualTo(3);
        JSONObject cloud = cloudGroup(g.groupId);
        assertThat(cloud.getString("Type")).isEqualTo("Public");
        assertThat(cloud.getJSONObject("Members").keySet()).containsExactlyInAnyOrder(g.sdk(0), g.sdk(1), g.sdk(2));
        // The member without permission is muted until more than 172000 seconds (about two days)
        // from now, compared as epoch seconds.
        assertThat(cloud.getJSONObject("ShutUp").getLongValue(g.sdk(1))).isGreaterThan(System.currentTimeMillis() / 1000 + 172000);
        // the logo is the members' head images on one 300 px square, kept at the object store
        try (InputStream in = new URL(g.reply.getString("headsUrl")).openStream()) {
            // The image is fetched from the returned URL, so its bytes really were stored there.
            BufferedImage logo = ImageIO.read(in);
            assertThat(logo.getWidth()).isEqualTo(300);
            assertThat(logo.getHeight()).isEqualTo(300);
        }
    }

    @Test
    void creatGroupForOnlineTreatmentKeepsAStreamForTheCreatorAndEachMember() {
        // A creator outside the three members, to show a stream row is kept for the creator too.
        String createUser = uniq("c");
        Group g = create("zxzx", createUser);

        // The creator gets an app-doctor account even though it is not in the member list.
        String creator = sdkAccount("app-doctor", createUser);
        assertThat(creator).isNotNull();
        // Four rows expected: the creator plus three members, each keyed "common_access" + sdk
        // account.
        List<Map<String, Object>> flows = jdbc.queryForList("SELECT * FROM im_mixted_flow WHERE session_id = ?", g.sessionId);
        assertThat(flows).extracting(r -> r.get("mix_stream_session_id"))
                .containsExactlyInAnyOrder("common_access" + creator, "common_access" + g.sdk(0),
                        "common_access" + g.sdk(1), "common_access" + g.sdk(2));
        Map<String, Object> first = flows.stream().filter(r -> r.get("mix_stream_session_id").equals("common_access" + creator))
                .findFirst().get();
        // stream_id is the prefix followed by the MD5 hex of "<roomNum>_<sdkAccount>_main"; room 5
        // and account A hash "5_A_main".
        assertThat(first.get("stream_id")).isEqualTo("YOUR_SDK_APP_ID_" + md5(g.reply.getLong("roomNum") + "_" + creator + "_main"));
        // sign is the MD5 of "livekey" followed by the stored timestamp plus 60: a row with
        // timestamp 100 has sign md5("livekey160").
        assertThat(first.get("sign")).isEqualTo(md5("livekey" + ((Long) first.get("timestamp") + 60)));
        // The creator's account was also imported into the cloud.
        assertThat(StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONObject("accounts").keySet())
                .contains(creator);
    }

    @Test
    void checkMembersAddsBackALocalMemberTheCloudGroupLacks() throws Exception {
        Group g = create("ptlt");
        // Waits until the pool is idle so the check started by creatGroup cannot run after the
        // deletion below and re-add the member itself.
        await(() -> taskPool.getActiveCount() == 0 && taskPool.getThreadPoolExecutor().getQueue().isEmpty()); // creatGroup's own check ended
        // Removes the third member in the cloud only, using the administrator sig, while the local
        // member row stays; this is the mismatch checkMembers must repair.
        assertThat(im("delete_group_member", new JSONObject().fluentPut("GroupId", g.groupId)
                .fluentPut("MemberToDel_Account", List.of(g.sdk(2)))).getString("ActionStatus")).isEqualTo("OK");
        assertThat(cloudGroup(g.groupId).getJSONObject("Members").keySet()).doesNotContain(g.sdk(2));

        asyncTask.checkMembers(new CheckGroupMembersBO(g.sessionId, g.groupId, "app-doctor"));

        // checkMembers runs asynchronously, so both the re-add and the two mails are polled for.
        await(() -> cloudGroup(g.groupId).getJSONObject("Members").containsKey(g.sdk(2)));
        await(() -> mails(g.groupId).size() == 2);
        // containsExactly also fixes the order in which the two mails arrive.
        assertThat(mails(g.groupId)).extracting(m -> m.getString("subject"))
                .containsExactly("经检查成员已全部初始化成功!", "群组补偿机制添加成员-腾讯返回成功状态!");
        // Checks the first mail's sender and login user, and that the second goes to the single
        // ops recipient.
        assertThat(mails(g.groupId).get(0)).containsEntry("from", "im@localhost").containsEntry("user", "im");
        assertThat(mails(g.groupId).get(1).getJSONArray("to")).containsExactly("ops@localhost");
    }

    /** The mails the SMTP stand-in received about the group. */
    private static List<JSONObject> mails(String groupId) {
        // Matching the id followed by a comma keeps groups whose ids share a prefix apart.
        return StandIn.state().getJSONArray("mails").toJavaList(JSONObject.class).stream()
                .filter(m -> m.getString("text").contains("群组ID : " + groupId + ",")).collect(Collectors.toList());
    }

    @Test
    void optMemberAddsAMutedMemberAndOneWithoutPermissionAndDeletesAnother() {
        Group g = create("ptlt");
        String added = uniq("x");
        String plain = uniq("y");

        // Three changes in one request: an add with permission 0, an add with no permission field,
        // and a delete of the third member.
        JSONObject reply = post("/imgroup/optMember", changeReq(g, List.of(
                new JSONObject().fluentPut("userId", added).fluentPut("actionType", "ADD").fluentPut("appCode", "EHOS_PATIENT")
                        .fluentPut("permission", "0").fluentPut("fromNick", "X"),
                new JSONObject().fluentPut("userId", plain).fluentPut("actionType", "ADD").fluentPut("appCode", "EHOS_PATIENT"),
                new JSONObject().fluentPut("userId", g.users.get(2)).fluentPut("actionType", "DEL").fluentPut("appCode", "EHOS_DOCTOR"))));

        assertThat(reply.getString("code")).isEqualTo("0");
        String addedSdk = sdkAccount("app-patient", added);
        String plainSdk = sdkAccount("app-patient", plain);
        // Permission 0 is stored as 0, the missing permission stays null and shows as empty, and
        // the deleted member is gone.
        assertThat(members(g.sessionId)).containsExactlyInAnyOrder(g.sdk(0) + "=1", g.sdk(1) + "=0", addedSdk + "=0", plainSdk + "=");
        JSONObject cloud = cloudGroup(g.groupId);
        assertThat(cloud.getJSONObject("Members").keySet()).containsExactlyInAnyOrder(g.sdk(0), g.sdk(1), addedSdk, plainSdk);
        // Permission 0 mutes in the cloud; no permission leaves ShutUp at 0 (getLongValue also
        // gives 0 for an absent key).
        assertThat(cloud.getJSONObject("ShutUp").getLongValue(addedSdk)).isGreaterThan(System.currentTimeMillis() / 1000);
        assertThat(cloud.getJSONObject("ShutUp").getLongValue(plainSdk)).isZero();
    }

    @Test
    void optAuthOpensAndClosesSpeaking() {
        Group g = create("ptlt");

        // Opens speaking for the patient and closes it for the creator; the second doctor is
        // untouched.
        JSONObject reply = post("/imgroup/optAuth", new JSONObject().fluentPut("busiCode", "ptlt").fluentPut("treatmentId", g.treatmentId)
                .fluentPut("speakMembers", List.of(
                        new JSONObject().fluentPut("userId", g.users.get(1)).fluentPut("appCode", "EHOS_PATIENT").fluentPut("speakPermiss", "1"),
                        new JSONObject().fluentPut("userId", g.users.get(0)).fluentPut("appCode", "EHOS_DOCTOR").fluentPut("speakPermiss", "0"))));

        assertThat(reply.getString("code")).isEqualTo("0");
        assertThat(members(g.sessionId)).containsExactlyInAnyOrder(g.sdk(0) + "=0", g.sdk(1) + "=1", g.sdk(2) + "=1");
        JSONObject shutUp = cloudGroup(g.groupId).getJSONObject("ShutUp");
        // Opening sets the mute end to 0; closing sets it to a future time.
        assertThat(shutUp.getLongValue(g.sdk(1))).isZero();
        assertThat(shutUp.getLongValue(g.sdk(0))).isGreaterThan(System.currentTimeMillis() / 1000);
    }

    @Test
    void groupMemberPagesTheMembersOfTheGroupNewestAccountFirst() {
        Group g = create("ptlt");
        // Increasing creation times fix the order: member 2 newest, member 0 oldest.
        for (int i = 0; i < 3; i++) {
            jdbc.update("UPDATE im_account SET create_date_time = ? WHERE sdk_account = ?", "2026-01-0" + (i + 1) + " 00:00:00", g.sdk(i));
        }

        // Page size 2: page 1 holds members 2 and 1, page 2 holds member 0; page 1 finds the group
        // by groupId alone, page 2 also passes roomNum.
        JSONObject page1 = post("/imgroup/groupMember", pageReq(g.groupId, null, 1, 2)).getJSONObject("data");
        JSONObject page2 = post("/imgroup/groupMember", pageReq(g.groupId, g.reply.getString("roomNum"), 2, 2)).getJSONObject("data");

        // The page also carries the group's creator, treatment and room number.
        assertThat(page1.getString("userId")).isEqualTo(g.users.get(0));
        assertThat(page1.getString("treatmentId")).isEqualTo(g.treatmentId);
        assertThat(page1.getString("roomNum")).isEqualTo(g.reply.getString("roomNum"));
        assertThat(page1.getJSONArray("imGroupMemberVOS").toJavaList(JSONObject.class)).extracting(m -> m.getString("sdkAccount"))
                .containsExactly(g.sdk(2), g.sdk(1));
        assertThat(page2.getJSONArray("imGroupMemberVOS").toJavaList(JSONObject.class)).extracting(m -> m.getString("sdkAccount"))
                .containsExactly(g.sdk(0));
        // An unknown group id yields an empty member list, not an error.
        assertThat(post("/imgroup/groupMember", pageReq("@TGS#missing", null, 1, 2)).getJSONObject("data")
                .getJSONArray("imGroupMemberVOS")).isEmpty();
    }

    @Test
    void groupListListsTheUsersPtltGroupsOnly() {
        Group g = create("ptlt");
        // A group under another busiCode, which its members must not see in groupList.
        Group other = create("ychy");

        assertThat(groupList(g.users.get(1))).extracting(e -> e.getString("groupId")).containsExactly(g.groupId);
        assertThat(groupList(g.users.get(1)).get(0).getString("groupLogo")).isEqualTo(g.reply.getString("headsUrl"));
        assertThat(groupList(other.users.get(1))).isEmpty();
    }

    @Test
    void updateGroupLogoAndNameRenamesTheGroup() {
        Group g = create("ptlt");

        JSONObject reply = post("/imgroup/updateGroupLogoAndName", new JSONObject().fluentPut("groupId", g.groupId)
                .fluentPut("roomNum", g.reply.getString("roomNum")).fluentPut("groupName", "renamed").fluentPut("groupLogo", "http://logo/x.png"));

        assertThat(reply.getBoolean("data")).isTrue();
        assertThat(jdbc.queryForMap("SELECT group_name, group_logo FROM im_session WHERE id = ?", g.sessionId))
                .containsEntry("group_name", "renamed").containsEntry("group_logo", "http://logo/x.png");
        // A groupId that matches no session is refused even with an existing roomNum.
        assertThat(post("/imgroup/updateGroupLogoAndName", new JSONObject().fluentPut("groupId", "@TGS#missing")
                .fluentPut("roomNum", g.reply.getString("roomNum")).fluentPut("groupName", "n")).getString("msg")).isEqualTo("未查询到该群组");
    }

    @Test
    void destroyGroupDestroysTheCloudGroupAndMarksTheSession() {
        Group g = create("ptlt");

        JSONObject reply = post("/imgroup/destroyGroup", destroyReq(g.groupId, g.reply.getString("roomNum")));

        assertThat(reply.getBoolean("data")).isTrue();
        // The cloud group is removed, the session's group_die becomes "2", and the group drops out
        // of the creator's list.
        assertThat(StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONObject("groups")).doesNotContainKey(g.groupId);
        assertThat(jdbc.queryForObject("SELECT group_die FROM im_session WHERE id = ?", String.class, g.sessionId)).isEqualTo("2");
        assertThat(groupList(g.users.get(0))).isEmpty();
        // a second destroy finds the session but the cloud no longer has the group
        assertThat(post("/imgroup/destroyGroup", destroyReq(g.groupId, null)).getString("msg")).isEqualTo("fail");
        // No session at all for this id, so a different message than the second destroy above.
        assertThat(post("/imgroup/destroyGroup", destroyReq("@TGS#missing", null)).getString("msg")).isEqualTo("未查询到该群组");
    }

    @Test
    void requestsWithoutWhatTheJobNeedsAreRefused() {
        // Missing busiCode is refused with code -1 before anything is created.
        JSONObject noBusiCode = post("/imgroup/creatGroup", new JSONObject().fluentPut("treatmentId", uniq("t")).fluentPut("createUser", "u"));
        assertThat(noBusiCode.getString("code")).isEqualTo("-1");
        assertThat(noBusiCode.getString("msg")).contains("业务编码不能为空");
        // busiCode present but neither imGroup nor members given.
        JSONObject empty = post("/imgroup/creatGroup", new JSONObject().fluentPut("busiCode", "ptlt").fluentPut("treatmentId", uniq("t")));
        assertThat(empty.getString("msg")).isEqualTo("非法参数 ImGroup 和 Members 不能同时为空");

        // a treatment with no group yet: the member is kept, but the cloud refuses a request without GroupId
        String treatmentId = uniq("t");
        // The cloud's error text comes back as msg with code -1.
        JSONObject noGroup = post("/imgroup/optMember", new JSONObject().fluentPut("busiCode", "ptlt").fluentPut("treatmentId", treatmentId)
                .fluentPut("members", List.of(new JSONObject().fluentPut("userId", uniq("z")).fluentPut("actionType", "ADD")
                        .fluentPut("appCode", "EHOS_PATIENT").fluentPut("permission", "1"))));
        assertThat(noGroup.getString("code")).isEqualTo("-1");
        assertThat(noGroup.getString("msg")).isEqualTo("GroupId is missing");
    }

    // ------------------------------------------------------------------ helpers

    /** A group of three: a doctor (the creator unless one is named), a patient without speaking permission and a second doctor. */
    private Group create(String busiCode) {
        return create(busiCode, null);
    }

    /**
     * Posts creatGroup with three members whose head images are served under StandIn.URL +
     * "/img/"; asserts code 0, then reads back the sdk accounts the program made for each user.
     */
    private Group create(String busiCode, String createUser) {
        Group g = new Group();
        g.treatmentId = uniq("t");
        g.users = List.of(uniq("d"), uniq("p"), uniq("n"));
        // Index 1 is always the patient without permission, which the tests rely on.
        String[] apps = {"EHOS_DOCTOR", "EHOS_PATIENT", "EHOS_DOCTOR"};
        String[] permissions = {"1", "0", "1"};
        List<JSONObject> members = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            members.add(new JSONObject().fluentPut("userId", g.users.get(i)).fluentPut("appCode", apps[i])
                    .fluentPut("permission", permissions[i]).fluentPut("perName", "name" + i)
                    .fluentPut("headLogo", StandIn.URL + "/img/" + g.users.get(i) + ".png"));
        }
        JSONObject reply = post("/imgroup/creatGroup", new JSONObject().fluentPut("busiCode", busiCode).fluentPut("createUser", createUser == null ? g.users.get(0) : createUser)
                .fluentPut("treatmentId", g.treatmentId).fluentPut("members", members)
                .fluentPut("imGroup", new JSONObject().fluentPut("appCode", "EHOS_DOCTOR").fluentPut("groupType", "Public")
                        .fluentPut("groupName", "name-" + g.treatmentId)));
        // The reply text is the failure description, so a refused creation shows why.
        assertThat(reply.getString("code")).as(reply.toJSONString()).isEqualTo("0");
        g.reply = reply.getJSONObject("data");
        g.groupId = g.reply.getString("groupId");
        g.sessionId = g.reply.getString("sessionId");
        // Looked up per app, app-doctor for the doctors and app-patient for the patient, so sdk(i)
        // matches users.get(i).
        g.sdks = List.of(sdkAccount("app-doctor", g.users.get(0)), sdkAccount("app-patient", g.users.get(1)),
                sdkAccount("app-doctor", g.users.get(2)));
        return g;
    }

    /**
     * What a test needs about one created group.
     */
    private static final class Group {
        String treatmentId;
        String groupId;
        String sessionId;
        JSONObject reply;
        List<String> users;
        List<String> sdks;

        String sdk(int i) {
            return sdks.get(i);
        }
    }

    /**
     * RestTemplate serializes the JSONObject body as JSON; the reply is read as text and then
     * parsed.
     */
    private JSONObject post(String path, Object body) {
        return JSON.parseObject(rest.postForObject(path, body, String.class));
    }

    private List<JSONObject> groupList(String userId) {
        return JSON.parseObject(rest.getForObject("/imgroup/groupList?userId=" + userId, String.class))
                .getJSONArray("data").toJavaList(JSONObject.class);
    }

    private static JSONObject changeReq(Group g, List<JSONObject> members) {
        return new JSONObject().fluentPut("busiCode", "ptlt").fluentPut("treatmentId", g.treatmentId).fluentPut("members", members);
    }

    private static JSONObject pageReq(String groupId, String roomNum, int page, int pageSize) {
        return new JSONObject().fluentPut("groupId", groupId).fluentPut("roomNum", roomNum).fluentPut("page", page).fluentPut("pageSize", pageSize);
    }

    private static JSONObject destroyReq(String groupId, String roomNum) {
        return new JSONObject().fluentPut("groupId", groupId).fluentPut("roomNum", roomNum).fluentPut("appCode", "EHOS_DOCTOR");
    }

    /**
     * First match or null, so a missing account gives null instead of an exception.
     */
    private String sdkAccount(String appId, String userId) {
        return jdbc.queryForList("SELECT sdk_account FROM im_account WHERE app_id = ? AND user_id = ?", String.class, appId, userId)
                .stream().findFirst().orElse(null);
    }

    /** The session's members as sdkAccount=talkPermiss. */
    private List<String> members(String sessionId) {
        // IFNULL makes a null permission show as "sdk=" instead of turning the whole entry null.
        return jdbc.queryForList("SELECT CONCAT(a.sdk_account, '=', IFNULL(m.talk_permiss, '')) FROM im_member m JOIN im_account a"
                + " ON a.id = m.account_id WHERE m.session_id = ?", String.class, sessionId);
    }

    /**
     * Null when the cloud has no such group.
     */
    private static JSONObject cloudGroup(String groupId) {
        return StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONObject("groups").getJSONObject(groupId);
    }

    /** A REST call to the IM cloud stand-in as its administrator, with the sig the program keeps for it. */
    private JSONObject im(String command, JSONObject body) {
        // The administrator's newest sig under app-doctor, picked by latest close_date.
        String sig = jdbc.queryForObject("SELECT s.account_sig FROM im_sig s JOIN im_account a ON a.id = s.account_id"
                + " WHERE a.app_id = 'app-doctor' AND a.user_id = 'administrator' ORDER BY s.close_date DESC LIMIT 1", String.class);
        // The sig is passed as a URI variable, so RestTemplate encodes it into the query.
        return JSON.parseObject(rest.postForObject(StandIn.URL + "/v4/group_open_http_svc/" + command
                + "?sdkappid=1400000001&identifier=administrator&usersig={sig}&random=1&contenttype=json", body, String.class, sig));
    }

    /**
     * Lowercase MD5 hex of the UTF-8 bytes, the form stream_id and sign are compared in.
     */
    private static String md5(String s) {
        return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 100 times, 200 ms apart (about 20 s), then asserts the condition once more so a
     * timeout fails the test.
     */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(200);
        }
        assertThat(condition.get()).isTrue();
    }
}
