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
('dx_uni_sign','【本单位】'),
('dx_mob_sign','【本单位】'),
('dx_tel_sign','【本单位】'),
('dx_dxt_sign','【本单位】'),
('dx_other_sign','【本单位】'),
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
('dx_dxt_send_account',''),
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
