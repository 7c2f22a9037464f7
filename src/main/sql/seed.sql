-- Brivivan starting rows: the properties the code reads, the admin theme, one default theme
-- with its default view, one mfg_parser row per parser class and the EchoServer IP device.
-- Passwords are stored plain here; the server encrypts them in place at its first start.

INSERT INTO brivivan_properties (property_name, property_value, description) VALUES
 ('Query Listener Devices On Startup', 'false', 'Query listener devices at startup (true|false)'),
 ('Admin Username', 'admin', 'Administrator user name'),
 ('Admin Password', 'admin', 'Administrator password'),
 ('Username', 'user', 'User name'),
 ('Password', 'user', 'User password'),
 ('Brivivan Server Port', '8080', 'Port of the Brivivan web server'),
 ('Brivivan Server Location', 'localhost', 'Host of the Brivivan server servlet'),
 ('Default Device Response Timeout', '5000', 'Device response timeout in ms'),
 ('Default Session Timeout', '300', 'Session timeout in seconds'),
 ('Default Trusted Session Timeout', '3600', 'Session timeout of trusted IPs in seconds'),
 ('Logging Level', 'INFO', 'ALL|DEBUG|INFO|WARN|ERROR|FATAL|OFF'),
 ('Animation', 'on', 'Flash animation (on|off)'),
 ('XML Debugging', 'off', 'XML debugging (on|off)'),
 ('Slider Speed', '250', 'Slider data rate in ms'),
 ('User Themes Location', NULL, 'Directory of uploaded themes (empty: themes/customthemes/)');

INSERT INTO theme (name, description, is_visible, is_user_created, is_default_theme, default_view, locationOverride, upload_key)
VALUES ('admin', 'Administration', 0, 0, 0, NULL, NULL, 0);
INSERT INTO theme (name, description, is_visible, is_user_created, is_default_theme, default_view, locationOverride, upload_key)
VALUES ('default', 'Default', 1, 0, 1, NULL, NULL, 0);
INSERT INTO view (name, description, template, flash_template, theme, refresh_rate, fire_control_id, upload_key)
VALUES ('Main', 'Start view', 'main.vm', NULL, 'default', 0, 0, 0);
UPDATE theme t JOIN view v ON v.theme = t.name AND v.name = 'Main'
   SET t.default_view = v.view_id WHERE t.name = 'default';

INSERT INTO mfg_parser (mfg_id, category_id, parser_class) VALUES
 ('CentraLite', 0, 'com.brivivan.parser.CentraLiteParser'),
 ('StarLite',   0, 'com.brivivan.parser.StarLiteParser'),
 ('Vantage',    0, 'com.brivivan.parser.VantageParser'),
 ('XML',        0, 'com.brivivan.parser.XmlParser');

INSERT INTO control_category (category_id, name, parent_id, top_level, upload_key) VALUES (1, 'General', 0, 1, 0);

INSERT INTO hardware (name, type, mode, initCommand, host, port, serial_port, baud, flow_in, flow_out,
 databits, stopbits, parity, timeout, x10, upload_key)
VALUES ('EchoServer', 'IP', 'LISTENER', NULL, '127.0.0.1', 4999, 0, 0, 0, 0, 0, 0, 0, 5000, 0, 0);
