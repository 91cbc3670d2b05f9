-- Deployment rows of the README start (loaded by hand, not at every start: a real deployment keeps
-- its own): the IM applications (one IM cloud app, SDKAppID 1400000001, shared by the four client
-- kinds, with the stand-in's key), the live-stream application and the business push configurations
-- of the program's own jobs, all pointing at the loopback stand-in (stubs/standin.py). Idempotent.
REPLACE INTO im_application (id, app_code, app_sdk_id, app_sdk_key, sys_admin, secret_id, secret_key, create_date_time) VALUES
 ('app-doctor',  'EHOS_DOCTOR',  '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00'),
 ('app-patient', 'EHOS_PATIENT', '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00'),
 ('app-org',     'EHOS_ORG',     '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00'),
 ('app-manage',  'EHOS_MANAGE',  '1400000001', 'test-sdk-key-0123456789abcdef', 'administrator', 'AKIDtest', 'test-secret', '2026-01-01 00:00:00');
REPLACE INTO im_live_application (id, app_id, biz_id, api_key, anti_theft_chain, create_date_time) VALUES
 ('live-1', '1250000001', '20001', 'livekey', 'antitheft', '2026-01-01 00:00:00');
-- Media pushes: video/audio recordings of zxzx sessions and the ychz default for other business
-- codes, and the forwarding of callbacks this environment has no record of (to the test IM).
REPLACE INTO im_busi_push_config (push_type, busi_code, domain, uri, method, status, enable_type) VALUES
 ('transcode_to_mp4', 'zxzx',    'http://127.0.0.1:18080/biz', '/media/transcode', 'post', 0, 'http'),
 ('transcode_to_mp4', 'ychz',    'http://127.0.0.1:18080/biz', '/media/transcode', 'post', 0, 'http'),
 ('mediaToTest',      'im_test', 'http://127.0.0.1:18080/biz', '/test/save/media/callback', 'post', 0, 'http'),
 ('transcodeToTest',  'im_test', 'http://127.0.0.1:18080/biz', '/media/process/tencent/callBack/processvideo', 'post', 0, 'http');
