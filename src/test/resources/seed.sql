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
