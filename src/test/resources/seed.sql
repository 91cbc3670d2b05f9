-- Test data: the IM applications as the program's data holds them (one IM cloud app, SDKAppID
-- 1400000001, shared by the four client kinds), one live-stream app and the business push
-- configurations, all pointing at the loopback stand-in. Idempotent.
REPLACE INTO im_application (id, app_code, app_sdk_id, app_sdk_key, sys_admin, secret_id, secret_key, create_date_time) VALUES
 ('app-doctor',  'EHOS_DOCTOR',  '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00'),
 ('app-patient', 'EHOS_PATIENT', '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00'),
 ('app-org',     'EHOS_ORG',     '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00'),
 ('app-manage',  'EHOS_MANAGE',  '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00');
REPLACE INTO im_live_application (id, app_id, biz_id, api_key, anti_theft_chain, create_date_time) VALUES
 ('live-1', '1250000001', '20001', 'livekey', 'antitheft', '2026-01-01 00:00:00');
-- Media pushes (jobs 23/24/27): video/audio recordings of zxzx sessions and the ychz default for other
-- business codes, and the forwarding of callbacks this environment has no record of (to the test IM).
REPLACE INTO im_busi_push_config (push_type, busi_code, domain, uri, method, status, enable_type) VALUES
 ('transcode_to_mp4', 'zxzx',    'http://127.0.0.1:18080/biz', '/media/transcode', 'post', 0, 'http'),
 ('transcode_to_mp4', 'ychz',    'http://127.0.0.1:18080/biz', '/media/transcode', 'post', 0, 'http'),
 ('mediaToTest',      'im_test', 'http://127.0.0.1:18080/biz', '/test/save/media/callback', 'post', 0, 'http'),
 ('transcodeToTest',  'im_test', 'http://127.0.0.1:18080/biz', '/media/process/tencent/callBack/processvideo', 'post', 0, 'http');
-- Business push configurations (im_busi_push_config) of the MQ / business-push tests (src/test/java/.../mq/),
-- pointing at the stand-in's business systems; busi codes mqtest* are test-only, jtys is the real unread push.
REPLACE INTO im_busi_push_config (push_type, busi_code, domain, uri, method, status, enable_type, exchange, route_key) VALUES
 ('msg_jtys_un_read',     'jtys',     'http://127.0.0.1:18080/biz', '/jtys/unread',           'post', 0, 'http', NULL, NULL),
 ('wx_offline_3_min',     'mqtest',   'http://127.0.0.1:18080/biz', '/mqtest/offline',        'post', 0, 'http', NULL, NULL),
 ('wx_offline_3_min',     'mqoff',    'http://127.0.0.1:18080/biz', '/mqoff/offline',         'post', 1, 'http', NULL, NULL),
 ('msg_interval_10_min',  'mqtest',   'http://127.0.0.1:18080/biz', '/mqtest/interval10',     'get',  0, 'http', NULL, NULL),
 ('msg_interval_10_min',  'mqfail',   'http://127.0.0.1:18080/biz', '/fail/mqtest/interval10','post', 0, 'http', NULL, NULL),
 ('transcode_to_mp4',     'mqtest',   'http://127.0.0.1:18080/biz', '/mqtest/transcode',      'post', 0, 'http', NULL, NULL),
 ('transcode_to_mp4',     'mqfail',   'http://127.0.0.1:18080/biz', '/fail/mqtest/transcode', 'post', 0, 'http', NULL, NULL),
 ('transcode_to_mp4',     'mqtestmq', NULL, NULL, NULL, 0, 'mq', 'amq.topic', 'mqtest.media.transcode');
-- Message numbering: the savers number a message MAX(msg_id) + 1 of its table, which is null (and fails) on an
-- empty table (the given SQL stays); one hidden row per table (status 1, no session) starts the numbering.
REPLACE INTO im_message (id, msg_id, status) VALUES ('seed-msg-id-start', 0, 1);
REPLACE INTO im_group_msg (id, msg_id, status) VALUES ('seed-msg-id-start', 0, 1);
-- Room numbers likewise: MAX(room_num) + 1 of im_session; one hidden row (no treatment, no group) starts them.
REPLACE INTO im_session (id, room_num) VALUES ('seed-room-num-start', 0);
