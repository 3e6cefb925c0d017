-- Schema and seed rows of the dx module (MariaDB, server run with lower_case_table_names=1).

-- settings read through SysPara.getValue(key)
create table t_sys_para (
  para_key varchar(64) not null primary key,
  para_value varchar(500)
) default charset=utf8mb4;

-- named sequences for SysData.getNextId(name) and BaseUtil.getNextId()
create table t_sys_sequence (
  name varchar(64) not null primary key,
  val int not null
) default charset=utf8mb4;

-- organisation
create table t_org_yh (
  yhid varchar(64) not null primary key,
  xm varchar(50),
  sj varchar(20),
  zzid varchar(64),
  zt_dm int default 1
) default charset=utf8mb4;

create table t_org_bm (
  bmid varchar(64) not null primary key,
  mc varchar(100),
  zzid varchar(64)
) default charset=utf8mb4;

-- department nodes lx_dm 201 (lxid = bmid), user nodes lx_dm 204 (guid = lxid = yhid);
-- sjbmid is the parent department, sjid the parent node
create table t_org_tree (
  guid varchar(64) not null primary key,
  sjid varchar(64),
  lx_dm varchar(10),
  sjbmid varchar(64),
  mc varchar(100),
  lxid varchar(64),
  py varchar(100),
  xh int default 0,
  zt_dm int default 1
) default charset=utf8mb4;

-- user ordering (px_org), user extensions (kz_dm 303: the department whose tree the user sees,
-- "0" for all), data permissions (qx_dm 4: the customers a user may pick, "0" for all)
create table t_org_yh_px (
  yhid varchar(64) not null primary key,
  pxxh int
) default charset=utf8mb4;

create table t_org_yh_kz (
  yhid varchar(64) not null,
  kz_dm int not null,
  kzz varchar(500),
  primary key (yhid, kz_dm)
) default charset=utf8mb4;

create table t_org_yh_sjqx (
  yhid varchar(64) not null,
  qx_dm int not null,
  qxz varchar(2000),
  primary key (yhid, qx_dm)
) default charset=utf8mb4;

-- users by post (gw) and by role (js)
create table t_org_gw_yh (
  gwid varchar(64) not null,
  yhid varchar(64) not null,
  primary key (gwid, yhid)
) default charset=utf8mb4;

create table t_org_js_yh (
  jsid varchar(64) not null,
  yhid varchar(64) not null,
  primary key (jsid, yhid)
) default charset=utf8mb4;

-- address book: groups (lb_lx 0 public, 1 private of yhid) and entries (zt_dm 0 public, 1 private)
create table t_ab_lb (
  guid varchar(64) not null primary key,
  lb_mc varchar(100),
  lb_lx int,
  yhid varchar(64)
) default charset=utf8mb4;

create table t_ab_mx (
  guid varchar(64) not null primary key,
  sszb varchar(64),
  xm varchar(50),
  sjhm varchar(20),
  zt_dm int,
  yhid varchar(64)
) default charset=utf8mb4;

-- customer groups: cities (ds), industries (hy), categories (rylb) as trees, and customers;
-- guid is the path of ids from the root, the prefix that a subtree shares
create table t_dx_customer_ds (
  dsid int not null primary key,
  sjid varchar(64),
  guid varchar(500),
  mc varchar(100),
  creator varchar(64),
  xh int,
  zt_dm int default 1,
  bz varchar(500),
  createtime datetime
) default charset=utf8mb4;

create table t_dx_customer_hy like t_dx_customer_ds;
alter table t_dx_customer_hy change dsid hyid int not null;

create table t_dx_customer_rylb like t_dx_customer_ds;
alter table t_dx_customer_rylb change dsid lbid int not null;

create table t_dx_customer (
  khid int not null primary key,
  dsid varchar(64),
  hyid varchar(64),
  lbid varchar(64),
  mc varchar(100),
  sex varchar(10),
  address varchar(200),
  email varchar(100),
  phone varchar(50),
  mobile varchar(20),
  fax varchar(50),
  qq varchar(50),
  msn varchar(100),
  birthday varchar(20),
  sfz varchar(20),
  bz varchar(500),
  creator varchar(64),
  createtime datetime,
  zt_dm int default 1
) default charset=utf8mb4;

-- company registrations of the enterprise registry, read by gsj/Enterprise through DbWeb
create table v_enterinfo (
  REGNO varchar(50) not null primary key,
  ENTNAME varchar(200),
  LEREP varchar(50),
  REGCAP decimal(18,2),
  ESTDATE date,
  DOM varchar(200),
  REGORG varchar(100)
) default charset=utf8mb4;

-- numbers that are never sent to (Wh.checkSmsSendPhone)
create table t_dx_blacklist (
  phone varchar(20) not null primary key
) default charset=utf8mb4;

-- SMS/MMS accounts; money in fen
create table t_dx_account_list (
  accountid int not null primary key,
  account varchar(100),
  parent_account varchar(100),
  lxdm varchar(10),
  lxid varchar(64),
  type_mobile varchar(10),
  type_channel varchar(10),
  description varchar(500),
  smsfee int default 0,
  mmsfee int default 0,
  warnfee int default 0,
  dxt_pwd varchar(100),
  dxt_license varchar(100),
  dxt_url varchar(500),
  dxt_sourceaddr varchar(100),
  lxr varchar(50),
  phone varchar(20),
  creator varchar(64),
  createtime datetime
) default charset=utf8mb4;

create table t_dx_account_balance (
  accountid int not null primary key,
  balance int default 0
) default charset=utf8mb4;

create table t_dx_account_recharge (
  xh int not null primary key,
  accountid int,
  je int,
  creator varchar(64),
  createtime datetime
) default charset=utf8mb4;

-- SMS tasks: status 0 waiting, 6 being split, 7 done with the per-carrier counts
create table t_dx_sms_task_send (
  taskid int not null primary key,
  tasktype varchar(64),
  taskid_recv int default 0,
  creator varchar(64),
  create_time datetime,
  submit_time datetime,
  sender_uni varchar(100),
  sender_mob varchar(100),
  sender_tel varchar(100),
  accountid_uni varchar(20),
  accountid_mob varchar(20),
  accountid_tel varchar(20),
  receiver mediumtext,
  message varchar(1000),
  service_id varchar(20),
  status int default 0,
  num_uni int default 0,
  num_mob int default 0,
  num_tel int default 0,
  link_id1 int default 0,
  link_id2 int default 0
) default charset=utf8mb4;

-- SMS categories and the user's phrases
create table t_sms_type (
  dxlbid varchar(64) not null primary key,
  lbmc varchar(100),
  cjsj datetime
) default charset=utf8mb4;

create table t_sms_phrase (
  dyid varchar(64) not null primary key,
  dymc varchar(500),
  yhid varchar(64)
) default charset=utf8mb4;

-- send route 1: the carriers' SP queue tables, read by the carriers' gateway programs
create table t_dx_sms_order (
  id int not null auto_increment primary key,
  taskid int, service_id varchar(20), user_number mediumtext, sp_number varchar(100), state varchar(10),
  message varchar(1000), link_id1 int, link_id2 int, submit_time datetime, create_time datetime
) default charset=utf8mb4;

create table t_dx_sms_submit_result (
  id int not null auto_increment primary key,
  taskid int, user_number varchar(20), sp_number varchar(100), create_time datetime
) default charset=utf8mb4;

create table t_dx_cmpp_order (
  id int not null auto_increment primary key,
  taskid int, service_id varchar(20), sp_number varchar(100), mobiles mediumtext, content varchar(1000),
  state varchar(10), registered_delivery varchar(10), msg_level varchar(10), fee_terminal_id varchar(20),
  destusr_tl varchar(10), linkid varchar(50), submit_time datetime, create_time datetime
) default charset=utf8mb4;

-- written as MOBILES, read as USER_NUMBER
create table t_dx_mas_mt (
  id int not null auto_increment primary key,
  taskid int, service_id varchar(20), sm_id int, sp_number varchar(100), mobiles mediumtext,
  user_number mediumtext as (mobiles) virtual, content varchar(1000), state varchar(10),
  link_id1 int, link_id2 int, submit_time datetime, create_time datetime
) default charset=utf8mb4;

create table t_dx_isag_mt (
  id int not null auto_increment primary key,
  taskid int, service_id varchar(20), correlator int, sendername varchar(100), destnum mediumtext,
  message varchar(1000), state varchar(10), link_id1 int, link_id2 int, submit_time datetime, create_time datetime
) default charset=utf8mb4;

create table t_dx_smgp_order (
  id int not null primary key,
  taskid int, service_id varchar(20), sp_number varchar(100), mobiles mediumtext, content varchar(1000),
  state varchar(10), needreport varchar(10), submit_time datetime, create_time datetime
) default charset=utf8mb4;

-- send route 2: what was posted to the "dxt" HTTP gateway, one row per batch
create table t_dx_dxt_mt (
  id int not null primary key,
  taskid int, sender varchar(100), receiver mediumtext, account varchar(100), message varchar(1000),
  state int, link_id1 int, link_id2 int, sendresult varchar(500), report_flag int default 0,
  report_time datetime, type_mobile varchar(10), create_time datetime
) default charset=utf8mb4;

-- send route 3: the SMS modem's queue
create table t_dx_dxm_mt (
  id int not null primary key,
  taskid int, receiver mediumtext, message varchar(1000), state int, fscs int, link_id1 int, link_id2 int,
  submit_time datetime, create_time datetime, sendresult varchar(500), type_mobile varchar(10)
) default charset=utf8mb4;

-- send route 5: what was posted to the "other" SP
create table t_dx_zb_mt (
  id int not null primary key,
  taskid int, sender varchar(100), receiver mediumtext, message varchar(1000), state int,
  link_id1 int, link_id2 int, sendresult varchar(500), returnid varchar(100), type_mobile varchar(10),
  create_time datetime
) default charset=utf8mb4;

-- inbound SMS: as fetched from the "dxt" gateway, and the list the uplink screens show
create table t_dx_dxt_mo (
  id int not null primary key,
  smsid varchar(50), user_number varchar(20), sp_number varchar(100), message varchar(1000),
  status int, recvtime datetime, create_time datetime
) default charset=utf8mb4;

create table t_dx_sms_task_receive (
  id int not null auto_increment primary key,
  user_number varchar(20), sp_number varchar(100), message_content varchar(1000),
  create_time datetime, deal_time datetime, status int default 0, yhid varchar(64)
) default charset=utf8mb4;

-- MMS tasks, their files (frames, pictures, 0.smil) and the carriers' MMS queues (route 1)
create table t_dx_mms_task (
  taskid varchar(20) not null primary key,
  tasktype varchar(64), creator varchar(64), vaspid varchar(100), vasid varchar(100), servicecode varchar(50),
  sender varchar(100), sendto mediumtext, linkid varchar(50), messageclass varchar(50), subject varchar(200),
  content mediumtext, priority int, deliveryreportreq varchar(10), readreplyreq varchar(10), status int default 0,
  num int default 0, sendtime datetime, createtime datetime default current_timestamp
) default charset=utf8mb4;

create table t_dx_mms_send_file (
  taskid varchar(20), xh int, filepath varchar(500), filename varchar(200), contenttype varchar(50),
  contentid varchar(200), contentlocation varchar(200)
) default charset=utf8mb4;

create table t_dx_mms_send (
  mmsid int not null primary key,
  taskid varchar(20), tasktype varchar(64), creator varchar(64), vaspid varchar(100), vasid varchar(100),
  servicecode varchar(50), sender varchar(100), sendto mediumtext, linkid varchar(50), messageclass varchar(50),
  subject varchar(200), priority int, deliveryreportreq varchar(10), readreplyreq varchar(10), sendtimes int,
  statuscode varchar(50), statustext varchar(200), createtime datetime, submittime datetime
) default charset=utf8mb4;

create table t_dx_mms_send_mob like t_dx_mms_send;

create table t_dx_mms_send_tel like t_dx_mms_send;

-- delivery reports of the "dxt" gateway; T_DX_DXT_REPORT is the name the result screens read
create table t_dx_dxt_rpt (
  smsid varchar(50),
  error_code varchar(50),
  status varchar(50),
  create_time datetime
) default charset=utf8mb4;

create view t_dx_dxt_report as select smsid, error_code, status, create_time from t_dx_dxt_rpt;

-- votes and surveys: adv_type 1 vote with options, key_type 1 extension code / 2 keyword,
-- vote_num -1 one vote, -2 re-vote, 0 unlimited, n up to n votes
create table t_dx_adv_list (
  advid int not null primary key,
  adv_name varchar(200), adv_desc varchar(1000), adv_type varchar(10), key_type varchar(10), key_value varchar(50),
  option_num int default 0, max_option_num int default 0, vote_num int default -1, vote_return varchar(10),
  yxsjq datetime, yxsjz datetime, wxdxhf_flag varchar(10), zdtp_flag varchar(10), zdtp_command varchar(50),
  zdhf_flag varchar(10), zdhf_content varchar(500), content varchar(1000), creator varchar(64), createtime datetime,
  zt_dm varchar(10)
) default charset=utf8mb4;

create table t_dx_adv_options (
  advid int not null,
  option_name int not null,
  option_value varchar(200),
  votes int default 0,
  primary key (advid, option_name)
) default charset=utf8mb4;

create table t_dx_adv_task_send (
  taskid int not null primary key,
  creator varchar(64), create_time datetime, submit_time datetime,
  sender_uni varchar(100), sender_mob varchar(100), sender_tel varchar(100),
  accountid_uni varchar(20), accountid_mob varchar(20), accountid_tel varchar(20),
  receiver mediumtext, message varchar(1000), service_id varchar(20), status int default 0,
  link_id1 varchar(20), link_id2 int default 0, uninum int default 0, mobnum int default 0, telnum int default 0
) default charset=utf8mb4;

create table t_dx_adv_task_send_mx (
  taskid int, advid varchar(20), mobile varchar(20), createtime datetime
) default charset=utf8mb4;

create table t_dx_adv_task_receive (
  id int not null primary key,
  user_number varchar(20), sp_number varchar(50), message_content varchar(1000), advid int,
  valid_flag varchar(10), valid_content varchar(500), create_time datetime
) default charset=utf8mb4;

-- the gateway sub-accounts: the "dxt" accounts that the account jobs keep
create view t_dx_sp_list as
  select accountid, account as spid, account, dxt_pwd, dxt_url as url, type_mobile
  from t_dx_account_list where type_channel='dxt';

-- SMS reply rules of an organisation: inbound text matching bds goes to the class ywl
create table t_sms_hfcl (
  guid varchar(64) not null primary key,
  mc varchar(100),
  bds varchar(500),
  ywl varchar(200),
  zzid varchar(64),
  cjsj datetime,
  zt_dm int default 1
) default charset=utf8mb4;

-- students, the second place a sender's number is looked up
create table t_edu_xs (
  xh varchar(64) not null primary key,
  sjh varchar(20),
  zzid varchar(64)
) default charset=utf8mb4;

insert into t_sms_type(dxlbid,lbmc,cjsj) values('公告','公告',now()),('短信回复','短信回复',now());

insert into t_org_yh(yhid,xm,sj,zzid) values('admin','系统管理员','','1');

insert into t_sys_para(para_key,para_value) values
('db_type','mysql'),
('corporation','本单位'),
('px_org','false'),
('dx_khz_qx',''),
('dx_task_type','2'),
('dx_enable_adv','1'),
('dx_enable_yewu','1'),
('dx_sms_issend','Y'),
('dx_mms_issend','Y'),
('dx_send_type_uni','2'),
('dx_send_type_mob','2'),
('dx_send_type_tel','2'),
('dx_multi_account_uni','N'),
('dx_multi_account_mob','N'),
('dx_multi_account_tel','N'),
('dx_sfkf_uni','N'),
('dx_sfkf_mob','N'),
('dx_sfkf_tel','N'),
('dx_sms_unicount','100'),
('dx_sms_moicount','100'),
('dx_sms_telcount','100'),
('dx_mms_unicount','100'),
('dx_mms_moicount','100'),
('dx_mms_telcount','100'),
('dx_uni_num','10655'),
('dx_uni_sp','uni_sp'),
('dx_moi_sp','mob_sp'),
('dx_tel_sp','tel_sp'),
('dx_uni_sign','dw'),
('dx_mob_sign','dw'),
('dx_tel_sign','dw'),
('dx_dxt_sign','dw'),
('dx_other_sign','dw'),
('dx_other_count','100'),
('dx_mob_type','cmpp'),
('dx_tel_type','smgp'),
('dx_mob_registered','1'),
('dx_mob_msg_level','1'),
('dx_mob_linkid',''),
('dx_tel_needreport','1'),
('dx_dxt_count','100'),
('dx_dxt_localhost','0'),
('dx_dxt_spcorpid','dxt'),
('dx_dxt_sploginpwd','dxt'),
('dx_dxt_license',''),
('dx_dxt_send_account','dxt'),
('dx_dxt_spurl','http://127.0.0.1:8090/dxt'),
('dx_dxt_romateurl','http://127.0.0.1:8090/dxt'),
('dx_dxt_recvSmrs','http://127.0.0.1:8090/dxt'),
('dx_dxt_hfxx_Recurl','http://127.0.0.1:8090/dxt'),
('dx_other_localhost','0'),
('dx_other_spcorpid','zb'),
('dx_other_sploginpwd','zb'),
('dx_other_spurl','http://127.0.0.1:8090/zb'),
('dx_other_romateurl','http://127.0.0.1:8090/zb'),
('dx_mms_file','/tmp/dx_mms/'),
('dx_ftp_flag','0'),
('dx_ftp_ip','127.0.0.1'),
('dx_ftp_username','dx'),
('dx_ftp_password','dx'),
('dx_ftp_dir','/'),
('sms_inputjhrhm','1');
