-- Tables of the IM service (MariaDB, utf8mb4). Run by Spring's sql init on every start: every
-- statement is CREATE TABLE IF NOT EXISTS, so running it again changes nothing.
-- JPA entities extending BaseEntity share: id (32 hex chars, generated on persist), create_user,
-- create_date_time, update_user, update_date_time (text "yyyy-MM-dd HH:mm:ss", compared as text).

CREATE TABLE IF NOT EXISTS im_application (
    id               VARCHAR(64)  NOT NULL,
    create_user      VARCHAR(64)  NULL,
    create_date_time VARCHAR(20)  NULL,
    update_user      VARCHAR(64)  NULL,
    update_date_time VARCHAR(20)  NULL,
    app_code         VARCHAR(60)  NULL COMMENT 'application code, e.g. EHOS_DOCTOR',
    app_sdk_id       VARCHAR(60)  NULL COMMENT 'Tencent IM SDKAppID',
    app_sdk_key      TEXT         NULL COMMENT 'key used to sign UserSig',
    sys_admin        VARCHAR(60)  NULL COMMENT 'IM administrator account',
    secret_id        VARCHAR(100) NULL COMMENT 'Tencent cloud API SecretId',
    secret_key       VARCHAR(100) NULL COMMENT 'Tencent cloud API SecretKey',
    PRIMARY KEY (id),
    KEY idx_im_application_app_code (app_code),
    KEY idx_im_application_app_sdk_id (app_sdk_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM applications';

CREATE TABLE IF NOT EXISTS im_account (
    id               VARCHAR(64)  NOT NULL,
    create_user      VARCHAR(64)  NULL,
    create_date_time VARCHAR(20)  NULL,
    update_user      VARCHAR(64)  NULL,
    update_date_time VARCHAR(20)  NULL,
    app_id           VARCHAR(100) NULL COMMENT 'im_application.id',
    user_id          VARCHAR(60)  NULL,
    sdk_account      VARCHAR(60)  NULL,
    line_status      INT          NULL COMMENT '1 online, 0 offline',
    from_nick        VARCHAR(50)  NULL,
    reseaon          VARCHAR(100) NULL COMMENT 'reason of the last state change',
    head_url         VARCHAR(500) NULL,
    PRIMARY KEY (id),
    KEY idx_im_account_app_user (app_id, user_id),
    KEY idx_im_account_user (user_id),
    KEY idx_im_account_sdk_account (sdk_account),
    KEY idx_im_account_create (create_date_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM accounts';

CREATE TABLE IF NOT EXISTS im_sig (
    id               VARCHAR(64)  NOT NULL,
    create_user      VARCHAR(64)  NULL,
    create_date_time VARCHAR(20)  NULL,
    update_user      VARCHAR(64)  NULL,
    update_date_time VARCHAR(20)  NULL,
    account_id       VARCHAR(100) NOT NULL COMMENT 'im_account.id',
    account_sig      TEXT         NULL,
    close_date       VARCHAR(20)  NOT NULL COMMENT 'yyyy-MM-dd',
    PRIMARY KEY (id),
    KEY idx_im_sig_account (account_id),
    KEY idx_im_sig_close_date (close_date)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'UserSig of IM accounts';

CREATE TABLE IF NOT EXISTS im_session (
    id                 VARCHAR(64)  NOT NULL,
    create_user        VARCHAR(64)  NULL,
    create_date_time   VARCHAR(20)  NULL,
    update_user        VARCHAR(64)  NULL,
    update_date_time   VARCHAR(20)  NULL,
    treatment_id       VARCHAR(64)  NULL,
    business_code      VARCHAR(64)  NULL,
    business_node_code VARCHAR(64)  NULL,
    room_num           BIGINT       NULL,
    group_id           VARCHAR(64)  NULL,
    type               VARCHAR(10)  NULL COMMENT '2 group',
    group_die          VARCHAR(10)  NULL COMMENT '2 destroyed',
    group_name         VARCHAR(255) NULL,
    group_logo         VARCHAR(500) NULL,
    PRIMARY KEY (id),
    KEY idx_im_session_busi_treatment (business_code, treatment_id),
    KEY idx_im_session_treatment (treatment_id),
    KEY idx_im_session_group (group_id),
    KEY idx_im_session_room (room_num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM sessions';

CREATE TABLE IF NOT EXISTS im_session_jskf (
    id                 VARCHAR(64)  NOT NULL,
    create_user        VARCHAR(64)  NULL,
    create_date_time   VARCHAR(20)  NULL,
    update_user        VARCHAR(64)  NULL,
    update_date_time   VARCHAR(20)  NULL,
    treatment_id       VARCHAR(64)  NULL,
    business_code      VARCHAR(64)  NULL,
    business_node_code VARCHAR(64)  NULL,
    room_num           BIGINT       NULL,
    group_id           VARCHAR(64)  NULL,
    type               VARCHAR(10)  NULL,
    group_die          VARCHAR(10)  NULL,
    group_name         VARCHAR(255) NULL,
    group_logo         VARCHAR(500) NULL,
    PRIMARY KEY (id),
    KEY idx_im_session_jskf_busi_treatment (business_code, treatment_id),
    KEY idx_im_session_jskf_treatment (treatment_id),
    KEY idx_im_session_jskf_group (group_id),
    KEY idx_im_session_jskf_create (create_date_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM sessions (jskf)';

CREATE TABLE IF NOT EXISTS im_session_jskf_history (
    id                 VARCHAR(64)  NOT NULL,
    create_user        VARCHAR(64)  NULL,
    create_date_time   VARCHAR(20)  NULL,
    update_user        VARCHAR(64)  NULL,
    update_date_time   VARCHAR(20)  NULL,
    treatment_id       VARCHAR(64)  NULL,
    business_code      VARCHAR(64)  NULL,
    business_node_code VARCHAR(64)  NULL,
    room_num           BIGINT       NULL,
    group_id           VARCHAR(64)  NULL,
    type               VARCHAR(10)  NULL,
    group_die          VARCHAR(10)  NULL,
    group_name         VARCHAR(255) NULL,
    group_logo         VARCHAR(500) NULL,
    PRIMARY KEY (id),
    KEY idx_im_session_jskf_history_busi_treatment (business_code, treatment_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM sessions (jskf history)';

CREATE TABLE IF NOT EXISTS im_member (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    session_id       VARCHAR(64) NOT NULL,
    account_id       VARCHAR(64) NOT NULL,
    doctor_id        VARCHAR(60) NULL,
    patient_id       VARCHAR(60) NULL,
    hospital_id      VARCHAR(60) NULL,
    pat_id_card      VARCHAR(20) NULL,
    talk_permiss     VARCHAR(10) NULL,
    mix_flow_type    VARCHAR(32) NULL COMMENT 'master / slave',
    PRIMARY KEY (id),
    KEY idx_im_member_session (session_id),
    KEY idx_im_member_account (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM session members';

CREATE TABLE IF NOT EXISTS im_member_jskf (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    session_id       VARCHAR(64) NOT NULL,
    account_id       VARCHAR(64) NOT NULL,
    doctor_id        VARCHAR(60) NULL,
    patient_id       VARCHAR(60) NULL,
    hospital_id      VARCHAR(60) NULL,
    pat_id_card      VARCHAR(20) NULL,
    talk_permiss     VARCHAR(10) NULL,
    mix_flow_type    VARCHAR(32) NULL,
    PRIMARY KEY (id),
    KEY idx_im_member_jskf_session (session_id),
    KEY idx_im_member_jskf_account (account_id),
    KEY idx_im_member_jskf_create (create_date_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM session members (jskf)';

CREATE TABLE IF NOT EXISTS im_member_jskf_history (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    session_id       VARCHAR(64) NOT NULL,
    account_id       VARCHAR(64) NOT NULL,
    doctor_id        VARCHAR(60) NULL,
    patient_id       VARCHAR(60) NULL,
    hospital_id      VARCHAR(60) NULL,
    pat_id_card      VARCHAR(20) NULL,
    talk_permiss     VARCHAR(10) NULL,
    mix_flow_type    VARCHAR(32) NULL,
    PRIMARY KEY (id),
    KEY idx_im_member_jskf_history_session (session_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'IM session members (jskf history)';

CREATE TABLE IF NOT EXISTS im_message (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    msg_id           BIGINT      NULL,
    api_msg_id       VARCHAR(64) NULL COMMENT 'Tencent MsgSeq',
    client_msg_id    VARCHAR(64) NULL,
    session_id       VARCHAR(64) NULL,
    sender_id        VARCHAR(64) NULL COMMENT 'im_account.id',
    receiver_id      VARCHAR(64) NULL COMMENT 'im_account.id',
    message          TEXT        NULL,
    msg_type         VARCHAR(64) NULL,
    opt_platform     VARCHAR(32) NULL,
    time_stamp       BIGINT      NULL COMMENT 'epoch seconds',
    msg_time         VARCHAR(20) NULL COMMENT 'yyyy-MM-dd HH:mm:ss',
    duration         INT         NULL,
    status           INT         NULL DEFAULT 0 COMMENT '0 visible',
    PRIMARY KEY (id),
    KEY idx_im_message_session_time (session_id, msg_time),
    KEY idx_im_message_client_msg (client_msg_id),
    KEY idx_im_message_api_msg (api_msg_id),
    KEY idx_im_message_msg_id (msg_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'single chat messages';

CREATE TABLE IF NOT EXISTS im_message_jskf (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    msg_id           BIGINT      NULL,
    api_msg_id       VARCHAR(64) NULL,
    client_msg_id    VARCHAR(64) NULL,
    session_id       VARCHAR(64) NULL,
    sender_id        VARCHAR(64) NULL,
    receiver_id      VARCHAR(64) NULL,
    message          TEXT        NULL,
    msg_type         VARCHAR(64) NULL,
    opt_platform     VARCHAR(32) NULL,
    time_stamp       BIGINT      NULL,
    msg_time         VARCHAR(20) NULL,
    duration         INT         NULL,
    status           INT         NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_im_message_jskf_session_time (session_id, msg_time),
    KEY idx_im_message_jskf_client_msg (client_msg_id),
    KEY idx_im_message_jskf_msg_id (msg_id),
    KEY idx_im_message_jskf_create (create_date_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'single chat messages (jskf)';

CREATE TABLE IF NOT EXISTS im_single_msg_relation (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    receiver_id      VARCHAR(64) NULL,
    single_msg_id    VARCHAR(64) NULL COMMENT 'im_message.id',
    PRIMARY KEY (id),
    KEY idx_im_single_msg_relation_msg (single_msg_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'receivers of single chat messages';

CREATE TABLE IF NOT EXISTS im_single_msg_relation_jskf (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    receiver_id      VARCHAR(64) NULL,
    single_msg_id    VARCHAR(64) NULL COMMENT 'im_message_jskf.id',
    PRIMARY KEY (id),
    KEY idx_im_single_msg_relation_jskf_msg (single_msg_id),
    KEY idx_im_single_msg_relation_jskf_create (create_date_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'receivers of single chat messages (jskf)';

CREATE TABLE IF NOT EXISTS im_group_msg (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    msg_id           BIGINT      NULL,
    group_id         VARCHAR(64) NULL,
    api_msg_id       VARCHAR(64) NULL,
    client_msg_id    VARCHAR(64) NULL,
    session_id       VARCHAR(64) NULL,
    sender_id        VARCHAR(64) NULL COMMENT 'im_account.id',
    msg_content      TEXT        NULL,
    msg_type         VARCHAR(64) NULL,
    opt_platform     VARCHAR(32) NULL,
    time_stamp       BIGINT      NULL COMMENT 'epoch seconds',
    msg_time         VARCHAR(20) NULL COMMENT 'yyyy-MM-dd HH:mm:ss',
    duration         INT         NULL,
    status           INT         NULL DEFAULT 0 COMMENT '0 visible',
    PRIMARY KEY (id),
    KEY idx_im_group_msg_session_time (session_id, msg_time),
    KEY idx_im_group_msg_client_msg (client_msg_id),
    KEY idx_im_group_msg_api_msg (api_msg_id),
    KEY idx_im_group_msg_msg_id (msg_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'group chat messages';

CREATE TABLE IF NOT EXISTS im_group_msg_relation (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    receiver_id      VARCHAR(64) NULL,
    group_msg_id     VARCHAR(64) NULL COMMENT 'im_group_msg.id',
    PRIMARY KEY (id),
    KEY idx_im_group_msg_relation_msg (group_msg_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'receivers of group messages';

CREATE TABLE IF NOT EXISTS im_busi_data (
    id               VARCHAR(64) NOT NULL,
    create_user      VARCHAR(64) NULL,
    create_date_time VARCHAR(20) NULL,
    update_user      VARCHAR(64) NULL,
    update_date_time VARCHAR(20) NULL,
    user_id          VARCHAR(64) NULL,
    app_status       VARCHAR(32) NULL,
    busi_code        VARCHAR(64) NULL,
    appointment_id   VARCHAR(64) NULL,
    adm_start_date   VARCHAR(20) NULL COMMENT 'yyyy-MM-dd',
    adm_end_date     VARCHAR(20) NULL COMMENT 'yyyy-MM-dd',
    PRIMARY KEY (id),
    KEY idx_im_busi_data_user_busi (user_id, busi_code, appointment_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'business data of users';

CREATE TABLE IF NOT EXISTS im_live_application (
    id               VARCHAR(64)  NOT NULL,
    create_user      VARCHAR(64)  NULL,
    create_date_time VARCHAR(20)  NULL,
    update_user      VARCHAR(64)  NULL,
    update_date_time VARCHAR(20)  NULL,
    app_id           VARCHAR(64)  NULL,
    biz_id           VARCHAR(64)  NULL,
    api_key          VARCHAR(255) NULL,
    anti_theft_chain VARCHAR(255) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'live streaming applications';

CREATE TABLE IF NOT EXISTS im_product_type (
    id               VARCHAR(64)  NOT NULL,
    create_user      VARCHAR(64)  NULL,
    create_date_time VARCHAR(20)  NULL,
    update_user      VARCHAR(64)  NULL,
    update_date_time VARCHAR(20)  NULL,
    product_code     VARCHAR(64)  NULL,
    exchange         VARCHAR(128) NULL,
    route_key        VARCHAR(128) NULL,
    http_url         VARCHAR(500) NULL,
    enable_type      VARCHAR(10)  NULL COMMENT 'mq / http',
    busi_code        VARCHAR(64)  NULL,
    PRIMARY KEY (id),
    KEY idx_im_product_type_product_code (product_code),
    KEY idx_im_product_type_busi_code (busi_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'product : business configuration';

CREATE TABLE IF NOT EXISTS im_mixted_flow (
    id                    VARCHAR(64)  NOT NULL,
    create_user           VARCHAR(64)  NULL,
    create_date_time      VARCHAR(20)  NULL,
    update_user           VARCHAR(64)  NULL,
    update_date_time      VARCHAR(20)  NULL,
    request_params        TEXT         NULL,
    event_id              VARCHAR(128) NULL,
    tx_result             TEXT         NULL,
    mix_stream_session_id VARCHAR(255) NULL,
    `timestamp`           BIGINT       NULL COMMENT 'epoch seconds',
    call_backed_tencent   VARCHAR(2)   NULL DEFAULT '0',
    product_id            VARCHAR(64)  NULL COMMENT 'im_product_type.id',
    call_back_params      TEXT         NULL COMMENT 'media callback as JSON',
    callBackBusiness      VARCHAR(2)   NULL DEFAULT '0' COMMENT '0 pending, 1 pushed, 2 not pushed',
    sign                  VARCHAR(64)  NULL,
    session_id            VARCHAR(64)  NULL,
    stream_id             VARCHAR(128) NULL,
    video_id              VARCHAR(128) NULL,
    file_id               VARCHAR(128) NULL,
    product_type          VARCHAR(10)  NULL COMMENT '0 hls, 1 aac',
    PRIMARY KEY (id),
    KEY idx_im_mixted_flow_stream (stream_id, file_id),
    KEY idx_im_mixted_flow_file (file_id),
    KEY idx_im_mixted_flow_session (session_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'mixed stream records and media callbacks';

CREATE TABLE IF NOT EXISTS im_busi_push_config (
    id          INT          NOT NULL AUTO_INCREMENT,
    push_type   VARCHAR(64)  NOT NULL COMMENT 'BusiPushTypeEnum value or a test type',
    busi_code   VARCHAR(64)  NOT NULL,
    domain      VARCHAR(255) NULL,
    uri         VARCHAR(255) NULL COMMENT 'starts with /',
    method      VARCHAR(10)  NULL COMMENT 'post / get',
    status      SMALLINT     NULL DEFAULT 0 COMMENT '0 on, 1 off',
    enable_type VARCHAR(10)  NULL COMMENT 'mq / http',
    exchange    VARCHAR(128) NULL,
    route_key   VARCHAR(128) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_im_busi_push_config_type_busi (push_type, busi_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'business push configuration';

CREATE TABLE IF NOT EXISTS im_busi_push_log (
    id               INT          NOT NULL AUTO_INCREMENT,
    url              VARCHAR(500) NULL,
    request_params   TEXT         NULL,
    response_result  TEXT         NULL,
    create_date_time DATETIME     NULL,
    PRIMARY KEY (id),
    KEY idx_im_busi_push_log_create (create_date_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'business push log';

CREATE TABLE IF NOT EXISTS media_process (
    id               INT           NOT NULL AUTO_INCREMENT,
    file_id          VARCHAR(128)  NULL,
    type             SMALLINT      NULL COMMENT 'MediaProcessTypeEnum value or callback event_type',
    duration         BIGINT        NULL,
    size             BIGINT        NULL,
    video_url        VARCHAR(1000) NULL,
    start_time       BIGINT        NULL COMMENT 'epoch seconds',
    end_time         BIGINT        NULL COMMENT 'epoch seconds',
    video_id         VARCHAR(128)  NULL,
    task_id          VARCHAR(128)  NULL,
    create_date_time DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_date_time DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_media_process_file_type (file_id, type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'media processing records';

CREATE TABLE IF NOT EXISTS im_online_status (
    id               BIGINT       NOT NULL AUTO_INCREMENT,
    sdk_account      VARCHAR(64)  NOT NULL,
    opt_platform     VARCHAR(32)  NULL,
    online_status    VARCHAR(32)  NULL,
    reason           VARCHAR(255) NULL,
    sdk_appid        VARCHAR(64)  NULL,
    create_date_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_date_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_im_online_status_sdk_account (sdk_account)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'latest online status of IM accounts';

-- Numbering start rows: room numbers (when the Redis counter im_create_max_session is gone) and
-- message ids are MAX(..) + 1 of their table, which is null on an empty table. One hidden row per
-- table (no treatment or group; messages with status 1) starts them; kept if already there.
INSERT IGNORE INTO im_session (id, room_num) VALUES ('seed-room-num-start', 0);
INSERT IGNORE INTO im_message (id, msg_id, status) VALUES ('seed-msg-id-start', 0, 1);
INSERT IGNORE INTO im_group_msg (id, msg_id, status) VALUES ('seed-msg-id-start', 0, 1);
