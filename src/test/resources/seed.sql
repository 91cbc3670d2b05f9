-- Test-only data, loaded after src/main/resources/deploy-data.sql (the deployment rows the tests share
-- with the README start). Idempotent.
-- Business push configurations (im_busi_push_config) of the MQ / business-push tests (src/test/java/.../mq/),
-- pointing at the stand-in's business systems (busi codes mqtest, mqoff, mqfail, mqtestmq and the jtys unread push).
REPLACE INTO im_busi_push_config (push_type, busi_code, domain, uri, method, status, enable_type, exchange, route_key) VALUES
 ('msg_jtys_un_read',     'jtys',     'http://127.0.0.1:18080/biz', '/jtys/unread',           'post', 0, 'http', NULL, NULL),
 ('wx_offline_3_min',     'mqtest',   'http://127.0.0.1:18080/biz', '/mqtest/offline',        'post', 0, 'http', NULL, NULL),
 ('wx_offline_3_min',     'mqoff',    'http://127.0.0.1:18080/biz', '/mqoff/offline',         'post', 1, 'http', NULL, NULL),
 ('msg_interval_10_min',  'mqtest',   'http://127.0.0.1:18080/biz', '/mqtest/interval10',     'get',  0, 'http', NULL, NULL),
 ('msg_interval_10_min',  'mqfail',   'http://127.0.0.1:18080/biz', '/fail/mqtest/interval10','post', 0, 'http', NULL, NULL),
 ('transcode_to_mp4',     'mqtest',   'http://127.0.0.1:18080/biz', '/mqtest/transcode',      'post', 0, 'http', NULL, NULL),
 ('transcode_to_mp4',     'mqfail',   'http://127.0.0.1:18080/biz', '/fail/mqtest/transcode', 'post', 0, 'http', NULL, NULL),
 ('transcode_to_mp4',     'mqtestmq', NULL, NULL, NULL, 0, 'mq', 'amq.topic', 'mqtest.media.transcode');
-- A second IM application (its own SDKAppID, known to the stand-in) for batches that reach two applications.
REPLACE INTO im_application (id, app_code, app_sdk_id, app_sdk_key, sys_admin, secret_id, secret_key, create_date_time) VALUES
 ('app-other', 'EHOS_OTHER', '1400000002', 'other-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00');
