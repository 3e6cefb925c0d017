/*
 * Stores and reads MMS send tasks through JdbcTemplate and paged queries, returning maps built by
 * JspJsonData. createMMS can first charge the sender's balance, then writes one task row and one
 * row per attached file. mmsTask reloads a pending task and hands it to TaskMMS on a new thread.
 * The remaining methods list tasks, list per-recipient results, resolve recipient names, read
 * content and delete tasks. Each public method replaces the shared jjd field at its start, so
 * calls on one instance must not overlap.
 */
package mivovan.ict.dx.mms;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.org.OrgTree;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

public class MMS extends BaseUtil
{
	/**
	 * Holds the result of the current call only; every method reassigns it before use and returns
	 * its getData().
	 */
	JspJsonData jjd;
	LogItem logItem = new LogItem();

	public MMS()
	{
		logItem.setClassName(this.getClass().getName());
	}
	
	/**
	 * When isDeduction is true, the balance is charged before anything is inserted, and a failed
	 * charge stops the task from being created.
	 */
	public Map createMMS(MMSInfo mms, List fileList, boolean isDeduction) throws UnsupportedEncodingException
	{
		jjd = new JspJsonData();
		try
		{
			JdbcTemplate jt = getJtN();
			String id = mms.getTaskId();
			int count = 1;
			if (isDeduction)
			{
				// The charge is the per-message fee times getNum(); for example, a fee of 3 and
				// 100 messages lower the balance by 300. A missing t_sp_list row makes queryForInt
				// throw, which the catch below reports as 发送失败.
				int n = getJtN().queryForInt("select mmsfee from t_sp_list where spid=?", new Object[] { mms.getVasId() });
				count = getJtN().update("update t_sp_balance set balance=balance-" + mms.getNum() * n + " where spid=?", new Object[] { mms.getVasId() });
			}
			// count starts at 1, so without deduction this check passes. With deduction, 0 means
			// no t_sp_balance row matched the spid.
			if (count < 1)
			{
				jjd.setResult(false, "发送失败");
				return jjd.getData();
	        }
			// A failing SysPara lookup falls back to mysql, which means the plain insert below is
			// used.
			String db_type = "";
			try
			{
			  db_type = SysPara.getDbType();
			}
			catch (Exception e)
			{
				db_type = "mysql";
			}
			if (db_type.equals("oracle"))
			{
				// Oracle needs sendtime converted from its yyyy-mm-dd hh24:mi:ss string with
				// to_date. The other branch binds the same string directly.
				jt.update("insert into t_dx_MMS_TASK(taskId,tasktype,creator,vaspid,vasid,servicecode,sender,sendto,linkid,messageclass,subject,content,priority,deliveryReportReq,readReplyReq,status,Num,sendtime)values("
								+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))",
								new Object[] { id, mms.getTaskType(),mms.getCreator(), mms.getVasId(), mms.getVasId(), mms.getServiceCode(), mms.getSender(), mms.getSendTo(),
								               mms.getLinkId(), mms.getMessageClass(), mms.getSubject(), mms.getContent(),mms.getPriority(), mms.getDeliveryReportReq(),
								               mms.getReadReplyReq(),mms.getStatus(), mms.getNum(), mms.getSendTime() });
			}
			else
			{
				jt.update("insert into t_dx_MMS_TASK(taskId,tasktype,creator,vaspid,vasid,servicecode,sender,sendto,linkid,messageclass,subject,content,priority,deliveryReportReq,readReplyReq,status,Num,sendtime)values("
								+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { id, mms.getTaskType(),mms.getCreator(), mms.getVasId(), mms.getVasId(), mms.getServiceCode(), mms.getSender(), mms.getSendTo(),
										       mms.getLinkId(), mms.getMessageClass(), mms.getSubject(), mms.getContent(),	mms.getPriority(), mms.getDeliveryReportReq(),
										       mms.getReadReplyReq(),mms.getStatus(), mms.getNum(), mms.getSendTime() });
			}
			MMSFileInfo mmsf=null;			
			// Every element must be an MMSFileInfo, or the cast throws. Each file row is keyed by
			// the same taskId as the task row.
			for(int i=0;i<fileList.size();i++)
			{
				mmsf=(MMSFileInfo) fileList.get(i);
				jt.update("insert into t_dx_MMS_SEND_FILE(taskId,XH,FilePath,FileName,ContentType,ContentID,ContentLocation)values(?,?,?,?,?,?,?)",
						new Object[] { id, mmsf.getXh(), mmsf.getFilePath(), mmsf.getFileName(), mmsf.getContentType(), mmsf.getContentID(), mmsf.getContentLocation() });
			}
			jjd.setResult(true, "发送成功");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			jjd.setResult(false, "发送失败");
			String msg = "彩信发送时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}
	
	/**
	 * 根据发送任务定时分解
	 */
	public void mmsTask(String id)
	{
		jjd = new JspJsonData();
		try
		{
			// Only tasks with status 0 are picked up, so a task that is missing or already
			// processed leaves this method doing nothing.
			List<Map> list=getJtN().queryForList("select taskId,tasktype,creator,vaspid,vasid,servicecode,sender,sendto,linkid,messageclass,subject,priority,deliveryReportReq,readReplyReq,status," +
					"Num,sendtime from t_dx_mms_task where status=0 and taskid=?", new Object[] { id });
			if(list.size()>0)
			{
				//在新线程中执行彩信任务
				MMSInfo mms=new MMSInfo();
				// Any null column makes toString() throw. The catch below then logs the error and
				// no thread starts.
				Map map=(Map)list.get(0);
				mms.setTaskId(map.get("taskid").toString(),0);	
				mms.setTaskType(map.get("tasktype").toString());
				mms.setCreator(map.get("creator").toString());
				mms.setVaspId(map.get("vaspid").toString());
				mms.setVasId(map.get("vasid").toString());
				mms.setServiceCode(map.get("servicecode").toString());
				mms.setSender(map.get("sender").toString());
				mms.setSendTo(map.get("sendto").toString());
				mms.setLinkId(map.get("linkid").toString());
				mms.setMessageClass(map.get("messageclass").toString());
				mms.setSubject(map.get("subject").toString());
				mms.setPriority(Integer.parseInt(map.get("priority").toString()));
				mms.setDeliveryReportReq(map.get("deliveryReportReq").toString());
				mms.setReadReplyReq(map.get("readReplyReq").toString());
				mms.setNum(Integer.parseInt(map.get("num").toString()));
				mms.setSendTime(map.get("sendtime").toString());
				
				// The task runs on its own thread and this method returns at once, so errors
				// inside TaskMMS do not reach the catch here.
				TaskMMS task = new TaskMMS();
				task.setMms(mms);
				Thread thread = new Thread(task);
				thread.start();	
			}
		}
		catch (Exception e)
		{
			jjd.setResult(false, "添加失败");
			String msg = "定时分解时出现异常:" + e.toString();
			log.error(msg);
		}
			
	}
	public Map getMMSResultList(Map map)
	{
		jjd = new JspJsonData();
		String db_type = "";
		try
		{
		   db_type = SysPara.getDbType();
		}
		catch (Exception e)
		{
			db_type="mysql";
		}
				
		try
		{
			// A missing yhid throws. The catch then logs it and the returned data carries no grid.
			String yhid =map.get("yhid").toString();
			String sqlWhere = "";
            PageBean page = new PageBean();
			page.setPageGoto((String)map.get("page_goto"));
			page.setPageSize("10");
			// With only begintime the filter is createtime > begintime, with only endtime it is
			// createtime < endtime, and with both it is BETWEEN. Oracle wraps each bound date in
			// to_date with yyyy-mm-dd.
			if ((map.get("begintime")!=null && !map.get("begintime").toString().trim().equals("")) || (map.get("endtime")!=null && !map.get("endtime").toString().trim().equals("")))
			{
				if (!map.get("begintime").toString().trim().equals("")&& map.get("endtime").toString().trim().equals(""))
				{
					if (db_type.equals("oracle"))
						sqlWhere += " and m.createtime >to_date(:begintime,'yyyy-mm-dd')";
					else
						sqlWhere += " and m.createtime>:begintime";
				}
				else if (map.get("begintime").toString().trim().equals("")&& !map.get("endtime").toString().trim().equals(""))
				{
					if (db_type.equals("oracle"))
						sqlWhere += " and m.createtime <to_date(:endtime,'yyyy-mm-dd')";
					else
						sqlWhere += " and m.createtime<:endtime";
				}
				else
				{
					if (db_type.equals("oracle"))
						sqlWhere += " and m.createtime between to_date(:begintime,'yyyy-mm-dd') and to_date(:endtime,'yyyy-mm-dd')";
					else
						sqlWhere += " and m.createtime between :begintime and :endtime";
				}
			}			
			OrgTree org = new OrgTree();
		    List list=org.getTreeInfo(yhid, "204");
			StringBuffer yhids=new StringBuffer();
			// The IN list starts with the named :yhid parameter, and each lxid from the org tree
			// follows as a quoted literal. For example, two children give :yhid,'a1','b2', so a
			// user sees their own tasks and those of the listed children.
			yhids.append(":yhid");
			if(list!=null)
			{
				for (int i = 0; i < list.size(); i++) 
				{
		    		if(!yhids.toString().equals(""))
		    			yhids.append(",");
		    		yhids.append("'"+((Map)list.get(i)).get("lxid")+"'");
		    	 }
			}
			// Rows are newest first. The creator's xm comes from t_org_yh through a scalar
			// subquery.
			page.setSql("select taskid,(select xm from t_org_yh where yhid=creator) as xm,createtime,subject from t_dx_mms_task m where m.creator in("+yhids+") "+sqlWhere +" order by m.createtime desc");
			page.setCountSql("select count(1) from t_dx_mms_task m where m.Creator in("+yhids+") " + sqlWhere);
			// The whole request map is bound as named parameters, which supplies :yhid, :begintime
			// and :endtime.
			page.setNamedParameters(map);
			List _list = null;
			try
			{
			 // A paging failure is swallowed, and the result then has no table_list grid rather
			 // than an error result.
			 _list = Db.getPageData(page);
			}
			catch (Exception e)
			{}
			if (_list != null)
			{
             jjd.setGrid("table_list", _list,page);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = "获取彩信发送结果时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
}
	public Map getMMSResult(Map map)
	{
		jjd = new JspJsonData();
		try
		{
			PageBean page = new PageBean();
			page.setPageGoto((String)map.get("page_goto"));
			page.setPageSize("10");
			// The three send tables are combined with UNION, so identical recipient rows in them
			// appear only once. :taskid comes from the request map.
			page.setSql("select * from (select sendto,createtime,statustext as statuscode from t_dx_mms_send_tel where taskid=:taskid " +
							"union select sendto,createtime,statustext as statuscode from t_dx_mms_send  where taskid=:taskid " +
							"union select sendto,createtime,statustext as statuscode from t_dx_mms_send_mob  where taskid=:taskid)t");          
			page.setCountSql("select count(1) from (select sendto,createtime,statuscode from t_dx_mms_send_tel where taskid=:taskid " +
								"union select sendto,createtime,statuscode from t_dx_mms_send  where taskid=:taskid " +
								"union select sendto,createtime,statuscode from t_dx_mms_send_mob  where taskid=:taskid) t"); 
            page.setNamedParameters(map);
            List _list = null;
            try
            {
              _list = Db.getPageData(page);
            }
            catch (Exception e)
            {}
			if (_list != null)
			{
            jjd.setGrid("table_list2", _list,page);
			}
		}
		catch (Exception e)
		{
			String msg = "获取彩信发送结果时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}
	public Map getMMSSendDeil(String taskid)
	{
		jjd = new JspJsonData();
		try
		{
			// queryForMap throws if the task does not exist. The catch logs it and returns data
			// without a form.
			Map map=getJtN().queryForMap("select sendto,createtime,sendtime,subject from t_dx_mms_task where taskid=?", new Object[] { taskid });
			// Each comma-separated recipient is either an org-tree reference marked by bm, gw, js
			// or yh, or a phone number. The markers are tested in that order.
			String[] sendto=map.get("sendto").toString().split(",");
			StringBuffer org1=new StringBuffer();
			StringBuffer tel=new StringBuffer();
			List orgIds=new ArrayList();
			for(int i=0;i<sendto.length;i++)
			{
				if(sendto[i].indexOf("bm")>-1)
				{
					// The text after the first underscore is kept and the marker is then removed,
					// so p_bm1001 becomes bm1001 and then 1001. That value is bound as a guid
					// parameter.
					if(sendto[i].indexOf("_")>-1)
						sendto[i]=sendto[i].substring(sendto[i].indexOf("_")+1);
					if(!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append("?");
					orgIds.add(sendto[i].replace("bm", ""));
				}
				else if(sendto[i].indexOf("gw")>-1)
				{
					if(sendto[i].indexOf("_")>-1)
						sendto[i]=sendto[i].substring(sendto[i].indexOf("_")+1);
					if(!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append("?");
					orgIds.add(sendto[i].replace("gw", ""));
				}
				else if(sendto[i].indexOf("js")>-1)
				{
					if(sendto[i].indexOf("_")>-1)
						sendto[i]=sendto[i].substring(sendto[i].indexOf("_")+1);
					if(!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append("?");
					orgIds.add(sendto[i].replace("js", ""));
				}
				else if(sendto[i].indexOf("yh")>-1)
				{
					if(sendto[i].indexOf("_")>-1)
						sendto[i]=sendto[i].substring(sendto[i].indexOf("_")+1);
					if(!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append("?");
					orgIds.add(sendto[i].replace("yh", ""));
				}
				else
				{
					if(!tel.toString().trim().equals(""))
						tel.append(",");
					tel.append(sendto[i]);
				}
			}
			if(!org1.toString().trim().equals(""))
			{
				// Names come back in database order, not in sendto order. Ids with no matching
				// guid simply add no name.
				List list=getJtN().queryForList("select mc from t_org_tree where guid in("+org1.toString()+")", orgIds.toArray());
				org1=new StringBuffer();
				for(int i=0;i<list.size();i++)
				{
					if(!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append(((Map)list.get(i)).get("mc"));							
				}			
			}
			// The org names come first and the phone numbers follow, all joined by commas into the
			// name field. For example, 部门A,13800000000.
			if(!tel.toString().trim().equals(""))
			{
				if(!org1.toString().trim().equals(""))
					org1.append(",");
				org1.append(tel.toString());
			}
			
			map.put("name", org1.toString());
			jjd.setForm(map);
			
		}
		catch (Exception e)
		{
			String msg = "获取彩信详细信息时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}
	
	public Map getMMSContent(String taskid)
	{
		jjd = new JspJsonData();
		// Counting first lets a missing task return empty data instead of letting queryForMap
		// throw. This method has no try block, so database errors reach the caller.
		if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_MMS_TASK WHERE TASKID=?", new Object[] { taskid }) > 0)
		{
			Map map = getJtN().queryForMap("SELECT SUBJECT,CONTENT FROM T_DX_MMS_TASK WHERE TASKID=?", new Object[] { taskid });
			jjd.setExtend("subject", map.get("subject"));
			jjd.setExtend("content", map.get("content"));
		}
		return jjd.getData();
	}
	/*
	 * 删除彩信
	 */
	public Map deleteSend(Map map)
	{
		String delid = "";
		String placeholders = "";
		String[] ids = new String[0];
		jjd = new JspJsonData();

		try 
		{
			if (map.get("table_list_checkbox") != null	&& !map.get("table_list_checkbox").equals(""))
			{
				delid = map.get("table_list_checkbox").toString();
				//多个ID以~分隔，每个ID对应一个参数占位符
				ids = delid.split("~", -1);
				StringBuffer marks = new StringBuffer();
				for (int i = 0; i < ids.length; i++)
				{
					if (i > 0)
						marks.append(",");
					marks.append("?");
				}
				placeholders = marks.toString();
			}
			// With no selection, the IN list is empty and ids has no values. Any exception from
			// the delete is reported as 删除失败 with the ids logged.
			getJtA().update("delete from  t_dx_mms_task  where taskid in ("	+ placeholders + ")", ids);
			jjd.setResult(true, "删除成功");
		}
		catch (Exception e)
		{
			jjd.setResult(false, "删除失败");
			String msg = "删除已发彩信时出现异常:删除ID:" + delid + e.toString();
			log.error(msg);
		}

		return jjd.getData();
	}		
}
