-- Brivivan schema (MariaDB): every table and column the DAOs use.
-- No foreign keys: the code uses 0 as "no reference". InnoDB for commit/rollback.

SET NAMES utf8mb4;

CREATE TABLE IF NOT EXISTS brivivan_properties (
  property_name   VARCHAR(100)  NOT NULL,
  property_value  VARCHAR(255)  NULL,
  description     VARCHAR(255)  NULL,
  PRIMARY KEY (property_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS trusted_ips (
  id           INT           NOT NULL AUTO_INCREMENT,
  trusted_ip   VARCHAR(64)   NULL,
  description  VARCHAR(255)  NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS uploads (
  upload_id    INT           NOT NULL AUTO_INCREMENT,
  created_by   VARCHAR(100)  NULL,
  description  VARCHAR(255)  NULL,
  PRIMARY KEY (upload_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS category (
  category_id  INT           NOT NULL AUTO_INCREMENT,
  name         VARCHAR(100)  NULL,
  parent_id    INT           NOT NULL DEFAULT 0,
  top_level    INT           NOT NULL DEFAULT 0,
  upload_key   INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (category_id),
  KEY idx_category_parent (parent_id),
  KEY idx_category_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS control_category (
  category_id  INT           NOT NULL AUTO_INCREMENT,
  name         VARCHAR(100)  NULL,
  parent_id    INT           NOT NULL DEFAULT 0,
  top_level    INT           NOT NULL DEFAULT 0,
  upload_key   INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (category_id),
  KEY idx_ctrlcat_parent (parent_id),
  KEY idx_ctrlcat_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS hardware (
  hardware_id  INT           NOT NULL AUTO_INCREMENT,
  name         VARCHAR(100)  NULL,
  type         VARCHAR(20)   NULL,
  mode         VARCHAR(20)   NULL,
  initCommand  TEXT          NULL,
  host         VARCHAR(255)  NULL,
  port         INT           NOT NULL DEFAULT 0,
  serial_port  INT           NOT NULL DEFAULT 0,
  baud         INT           NOT NULL DEFAULT 0,
  flow_in      INT           NOT NULL DEFAULT 0,
  flow_out     INT           NOT NULL DEFAULT 0,
  databits     INT           NOT NULL DEFAULT 0,
  stopbits     INT           NOT NULL DEFAULT 0,
  parity       INT           NOT NULL DEFAULT 0,
  timeout      INT           NOT NULL DEFAULT 0,
  x10          TINYINT(1)    NOT NULL DEFAULT 0,
  upload_key   INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (hardware_id),
  KEY idx_hardware_hostport (host(100), port),
  KEY idx_hardware_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS command (
  command_id          INT           NOT NULL AUTO_INCREMENT,
  name                VARCHAR(255)  NULL,
  description         VARCHAR(255)  NULL,
  address             VARCHAR(100)  NULL,
  hardware_device_id  INT           NOT NULL DEFAULT 0,
  returns_response    TINYINT(1)    NOT NULL DEFAULT 0,
  command             TEXT          NULL,
  category_id         INT           NOT NULL DEFAULT 0,
  upload_key          INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (command_id),
  KEY idx_command_category (category_id),
  KEY idx_command_hardware (hardware_device_id),
  KEY idx_command_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS control (
  control_id          INT           NOT NULL AUTO_INCREMENT,
  name                VARCHAR(255)  NULL,
  control_type        VARCHAR(20)   NULL,
  graphic             VARCHAR(255)  NULL,
  state_command_id    INT           NOT NULL DEFAULT 0,
  force_lockstep      TINYINT(1)    NOT NULL DEFAULT 0,
  control_category    INT           NOT NULL DEFAULT 0,
  exec_control_id     INT           NOT NULL DEFAULT 0,
  exec_control_value  VARCHAR(255)  NULL,
  upload_key          INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (control_id),
  KEY idx_control_category (control_category),
  KEY idx_control_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS control_commands (
  table_id    INT  NOT NULL AUTO_INCREMENT,
  control_id  INT  NOT NULL DEFAULT 0,
  command_id  INT  NOT NULL DEFAULT 0,
  sort_order  INT  NOT NULL DEFAULT 0,
  upload_key  INT  NOT NULL DEFAULT 0,
  PRIMARY KEY (table_id),
  KEY idx_cc_control (control_id),
  KEY idx_cc_command (command_id),
  KEY idx_cc_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS control_group_items (
  item_id           INT           NOT NULL AUTO_INCREMENT,
  control_id        INT           NOT NULL DEFAULT 0,
  state_control_id  INT           NULL DEFAULT NULL,
  comparator        VARCHAR(20)   NULL,
  cmp_value         VARCHAR(255)  NULL,
  join_type         VARCHAR(10)   NULL,
  sort_order        INT           NOT NULL DEFAULT 0,
  upload_key        INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (item_id),
  KEY idx_cgi_control (control_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS conditional_action_item (
  id          INT  NOT NULL AUTO_INCREMENT,
  control_id  INT  NOT NULL DEFAULT 0,
  action_id   INT  NULL DEFAULT NULL,
  sort_order  INT  NOT NULL DEFAULT 0,
  upload_key  INT  NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_cai_control (control_id),
  KEY idx_cai_action (action_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS determiners (
  determiner_id      INT            NOT NULL AUTO_INCREMENT,
  conversion_type    INT            NOT NULL DEFAULT 0,
  expected_response  VARCHAR(1024)  NULL,
  comparator         VARCHAR(20)    NULL,
  state              VARCHAR(255)   NULL,
  graphic_state      VARCHAR(255)   NULL,
  fire_control_id    INT            NOT NULL DEFAULT 0,
  upload_key         INT            NOT NULL DEFAULT 0,
  PRIMARY KEY (determiner_id),
  KEY idx_det_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS control_determiners (
  control_id     INT  NOT NULL DEFAULT 0,
  determiner_id  INT  NOT NULL DEFAULT 0,
  upload_key     INT  NOT NULL DEFAULT 0,
  KEY idx_cd_control_det (control_id, determiner_id),
  KEY idx_cd_determiner (determiner_id),
  KEY idx_cd_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS view (
  view_id          INT           NOT NULL AUTO_INCREMENT,
  name             VARCHAR(255)  NULL,
  description      VARCHAR(255)  NULL,
  template         VARCHAR(255)  NULL,
  flash_template   VARCHAR(255)  NULL,
  theme            VARCHAR(100)  NULL,
  refresh_rate     INT           NOT NULL DEFAULT 0,
  fire_control_id  INT           NOT NULL DEFAULT 0,
  upload_key       INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (view_id),
  KEY idx_view_theme (theme),
  KEY idx_view_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS display (
  display_id       INT           NOT NULL AUTO_INCREMENT,
  name             VARCHAR(255)  NULL,
  sort_order       INT           NOT NULL DEFAULT 0,
  template         VARCHAR(255)  NULL,
  flash_template   VARCHAR(255)  NULL,
  graphic          VARCHAR(255)  NULL,
  view_id          INT           NOT NULL DEFAULT 0,
  control_id       INT           NOT NULL DEFAULT 0,
  in_view          INT           NOT NULL DEFAULT 0,
  fire_control_id  INT           NOT NULL DEFAULT 0,
  upload_key       INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (display_id),
  KEY idx_display_in_view (in_view),
  KEY idx_display_view (view_id),
  KEY idx_display_control (control_id),
  KEY idx_display_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS theme (
  theme_id          INT           NOT NULL AUTO_INCREMENT,
  name              VARCHAR(100)  NULL,
  description       VARCHAR(255)  NULL,
  is_visible        TINYINT(1)    NOT NULL DEFAULT 1,
  is_user_created   TINYINT(1)    NOT NULL DEFAULT 0,
  is_default_theme  TINYINT(1)    NOT NULL DEFAULT 0,
  default_view      INT           NULL DEFAULT NULL,
  locationOverride  VARCHAR(255)  NULL,
  upload_key        INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (theme_id),
  KEY idx_theme_name (name),
  KEY idx_theme_upload (upload_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS flash_templates (
  flash_id  INT           NOT NULL AUTO_INCREMENT,
  theme     VARCHAR(100)  NULL,
  type      VARCHAR(20)   NULL,
  template  VARCHAR(255)  NULL,
  PRIMARY KEY (flash_id),
  KEY idx_flash_theme_type (theme, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS timer (
  timer_id        INT           NOT NULL AUTO_INCREMENT,
  name            VARCHAR(255)  NULL,
  control_id      INT           NOT NULL DEFAULT 0,
  control_value   VARCHAR(255)  NULL,
  year            INT           NULL DEFAULT NULL,
  month           INT           NULL DEFAULT NULL,
  day             INT           NULL DEFAULT NULL,
  weekday         INT           NULL DEFAULT NULL,
  hour            INT           NOT NULL DEFAULT 0,
  min             INT           NOT NULL DEFAULT 0,
  sec             INT           NOT NULL DEFAULT 0,
  repeatInterval  BIGINT        NOT NULL DEFAULT 0,
  active          TINYINT(1)    NOT NULL DEFAULT 1,
  PRIMARY KEY (timer_id),
  KEY idx_timer_control (control_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS response_mask (
  response_id   INT           NOT NULL AUTO_INCREMENT,
  response_key  VARCHAR(255)  NULL,
  mask          VARCHAR(255)  NULL,
  PRIMARY KEY (response_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mfg_parser (
  mfg_id        VARCHAR(50)   NOT NULL,
  category_id   INT           NOT NULL DEFAULT 0,
  parser_class  VARCHAR(255)  NULL,
  PRIMARY KEY (mfg_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
