/*
 * Exercises the MMS controller end to end: each test posts form parameters through the inherited
 * call helper, then checks database rows, the message folder written under a per-test scratch
 * folder, and what reached a real embedded FTP server. The FTP server and its root live for the
 * whole class, while the webapp picture folders, the scratch folder and the system parameters
 * pointing at it are rebuilt before every test. Immediate sends finish on another thread, so tests
 * poll t_dx_mms_task until its status reads 7, giving up after 50 tries of 100 ms and letting the
 * assertions report the failure.
 */
package mivovan.ict.dx.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.util.FileSystemUtils;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.DxTest;
import mivovan.ict.util.Db;

/** The mock context's folder is a scratch folder named after the context, as a container names an app's folder. */
@WebAppConfiguration(MmsTest.WEBAPP)
public class MmsTest extends DxTest {
	/**
	 * Deleted and rebuilt before each test and removed after the class, so pictures written by one
	 * test never reach the next.
	 */
	static final String WEBAPP = "target/webapps/oa";
	/**
	 * Every controller call goes to this one address; the "method" parameter picks the action.
	 */
	static final String URL = "/dx/mms/default.do";
	/**
	 * getModelPric with flag 0 lists this shared folder; flag 1 lists the caller's own folder,
	 * which for admin is OWN.
	 */
	static final File MODELS = new File(WEBAPP, "UserFiles/Image/sdunisiimagemodel");
	static final File OWN = new File(WEBAPP, "UserFiles/Image/admin");
	/**
	 * Static because the FTP server and its root are shared by every test in the class.
	 */
	static File ftpRoot;
	static FtpServer ftp;
	/**
	 * Its path becomes dx_mms_file, so each message folder the code builds appears here; the first
	 * test expects exactly one subfolder after one send.
	 */
	File work;

	/** A real FTP server on 127.0.0.1:21, user dx/dx, rooted in a temporary folder. */
	@BeforeClass
	public static void startFtp() throws Exception {
		// Home folder of user dx; uploads land under ftpRoot/<creator>/<message folder>, as the
		// first test checks for admin.
		ftpRoot = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// The port is fixed, so only one run of this class can listen at a time.
		listener.setPort(21);
		server.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("dx");
		user.setPassword("dx");
		user.setHomeDirectory(ftpRoot.getPath());
		// Without a WritePermission the user could only read, and no upload could create folders
		// or files.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		server.getUserManager().save(user);
		ftp = server.createServer();
		ftp.start();
	}

	@AfterClass
	public static void stopFtp() {
		// Stops the listener before deleting its root so no transfer is still writing into it.
		ftp.stop();
		FileSystemUtils.deleteRecursively(ftpRoot);
		FileSystemUtils.deleteRecursively(new File(WEBAPP));
	}

	@Before
	public void pictureFoldersAndSettings() throws Exception {
		work = Files.createTempDirectory("mms").toFile();
		// Cleared first so each test starts with only a.png in MODELS and b.png in OWN.
		FileSystemUtils.deleteRecursively(new File(WEBAPP));
		MODELS.mkdirs();
		OWN.mkdirs();
		picture(new File(MODELS, "a.png"), 40, 20);
		picture(new File(OWN, "b.png"), 40, 20);
		// The scratch path is stored with a trailing "/". dx_mms_unicount = 2 puts numbers in
		// batches of two, so three 131 numbers become the rows "13100000001,13100000002" and
		// "13100000003". User u1 gets mobile 13800000001 for the department test.
		sql("update t_sys_para set para_value='" + work.getPath() + "/' where para_key='dx_mms_file'",
				"update t_sys_para set para_value='1' where para_key in('dx_send_type_uni','dx_ftp_flag')",
				"update t_sys_para set para_value='2' where para_key='dx_mms_unicount'",
				"insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','1')");
	}

	@After
	public void cleanUp() throws Exception {
		QuartzApi.shutdown();
		FileSystemUtils.deleteRecursively(work);
	}

	/**
	 * Pixel (x, y) gets red x*6, green y*12 and blue 90; for the 40×20 pictures red tops out at
	 * 234 and green at 228, inside 0..255.
	 */
	static void picture(File file, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, (x * 6) << 16 | (y * 12) << 8 | 90);
			}
		}
		// The format is the text after the first dot, "png" for "a.png" and "bmp" for "big.bmp"; a
		// name without a dot would pass the whole name.
		ImageIO.write(img, file.getName().substring(file.getName().indexOf('.') + 1), file);
	}

	/**
	 * Four typed receivers with every organisation and address-book range empty; type "imm" sends
	 * now, "ds" schedules for fssj.
	 */
	private Map send(String type, String fssj, String content) throws Exception {
		return call(URL, "admin", "method", "SendMMS", "fsfw_zzml", "", "pritxl", "", "khtxl", "", "pubtxl", "", "fsfw_pubtxl", "",
				"srhm", "13100000001,13100000002,13100000003,13800000004", "txtSub", "主题", "type", type, "fssj", fssj,
				"myurl", "http://127.0.0.1:8080", "mmscontent", content);
	}

	/**
	 * Two frames split by <hr />. The first holds text, an image and a caption, which end up
	 * joined in one text file. The second holds HTML entities that must come out decoded as “ and
	 * ”.
	 */
	static final String CONTENT = "第一帧<br /><img src=\"http://127.0.0.1:8080/oa/UserFiles/Image/sdunisiimagemodel/a.png\" alt=\"\" />图注"
			+ "<hr />第二帧&ldquo;好&rdquo;";

	/**
	 * Assumes exactly one task row; queryForObject throws on zero or several.
	 */
	private String taskid() {
		return Db.getJtN().queryForObject("select taskid from t_dx_mms_task", String.class);
	}

	@Test
	public void sendMmsWritesFramesAndSmilUploadsThemAndQueuesPerCarrier() throws Exception {
		send("imm", "", CONTENT);
		String taskid = taskid();
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select status from t_dx_mms_task") != 7; i++) {
			Thread.sleep(100);
		}
		// Exactly one folder per sent message, so index 0 is the one just written.
		File dir = work.listFiles()[0];
		// Files are numbered in frame order after 0.smil: frame one yields 1.txt and 2.png, frame
		// two yields 3.txt.
		assertEquals(Arrays.asList("0.smil", "1.txt", "2.png", "3.txt"), sorted(dir.list()));
		String smil = new String(Files.readAllBytes(new File(dir, "0.smil").toPath()), "UTF-8");
		assertTrue(smil, smil.contains("<par><text src='1.txt' region='Text0'  dur='5s'/><img src='2.png' region='Image0' dur='5s'/></par>"
				+ "<par><text src='3.txt' region='Text0'  dur='5s'/></par>"));
		assertEquals("第一帧图注", new String(Files.readAllBytes(new File(dir, "1.txt").toPath())));
		assertEquals("第二帧“好”", new String(Files.readAllBytes(new File(dir, "3.txt").toPath())));
		File uploaded = new File(ftpRoot, "admin/" + dir.getName());
		assertEquals(Arrays.asList("0.smil", "1.txt", "2.png", "3.txt"), sorted(uploaded.list()));
		// One row per uploaded file, four in all, with the path stored exactly as
		// "/admin/<folder>//".
		assertEquals(4, Db.getJtN().queryForInt("select count(1) from t_dx_mms_send_file where taskid=? and filepath=?", taskid,
				"/admin/" + dir.getName() + "//"));
		// Ordering by length puts the two-number batch first; 13800000004 is queued separately in
		// the mobile table below.
		assertEquals(Arrays.asList("13100000001,13100000002", "13100000003"), Db.getJtN().queryForList(
				"select sendto from t_dx_mms_send order by length(sendto) desc", String.class));
		assertEquals("13800000004", Db.getJtN().queryForObject("select sendto from t_dx_mms_send_mob", String.class));
	}

	static List<String> sorted(String[] names) {
		// Sorts in place because File.list gives no fixed order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void aDepartmentMemberWithoutMobileIsSkipped() throws Exception {
		// Both users sit under department 1, but u2 has no mobile, so only u1's 13800000001 should
		// be queued.
		sql("insert into t_org_tree(guid,sjid,lx_dm,sjbmid,mc,lxid) values('u1','1','204','1','张三','u1'),('u2','1','204','1','李四','u2')",
				"insert into t_org_yh(yhid,xm,zzid) values('u2','李四','1')");
		call(URL, "admin", "method", "SendMMS", "fsfw_zzml", "bm1", "pritxl", "", "khtxl", "", "pubtxl", "", "fsfw_pubtxl", "", "srhm", "",
				"txtSub", "主题", "type", "imm", "fssj", "", "myurl", "", "mmscontent", "正文");
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select status from t_dx_mms_task") != 7; i++) {
			Thread.sleep(100);
		}
		assertEquals("13800000001", Db.getJtN().queryForObject("select sendto from t_dx_mms_send_mob", String.class));
	}

	@Test
	public void aBlankLastRecipientOrAnUnreadableBatchCountStillQueuesEveryNumber() throws Exception {
		// An unreadable batch count must not block sending. The trailing "    " receiver must be
		// dropped, and the unicom batches still come out as two plus one.
		sql("update t_sys_para set para_value='x' where para_key='dx_mms_moicount'");
		call(URL, "admin", "method", "SendMMS", "fsfw_zzml", "", "pritxl", "", "khtxl", "", "pubtxl", "", "fsfw_pubtxl", "",
				"srhm", "13100000001,13100000002,13100000003,    ", "txtSub", "主题", "type", "imm", "fssj", "", "myurl", "", "mmscontent", "正文");
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select status from t_dx_mms_task") != 7; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("13100000001,13100000002", "13100000003"), Db.getJtN().queryForList(
				"select sendto from t_dx_mms_send order by length(sendto) desc", String.class));
	}

	@Test
	public void aTaskWhoseRowsCannotBeQueuedIsNotMarkedSent() throws Exception {
		// Without the mobile table, queuing the 138 number fails, so the task must stay at status
		// 6 instead of reaching 7.
		sql("drop table t_dx_mms_send_mob");
		send("imm", "", "正文");
		// A fixed wait, since polling for status 7 would never succeed here.
		Thread.sleep(2000);
		assertEquals(6, Db.getJtN().queryForInt("select status from t_dx_mms_task"));
		// The test only requires that running mmsTask directly on a fresh status-0 task throws
		// nothing.
		sql("insert into t_dx_mms_task(taskid,status) values('9',0)");
		new MMS().mmsTask("9");
	}

	@Test
	public void aMessageOverTheSizeLimitIsRefusedAndRemoved() throws Exception {
		// Uncompressed 24-bit BMP, so 200×200 is about 120,000 bytes of pixels, far bigger than
		// the small PNGs.
		picture(new File(MODELS, "big.bmp"), 200, 200);
		Map answer = send("imm", "", "<img src=\"/oa/UserFiles/Image/sdunisiimagemodel/big.bmp\" alt=\"\" />");
		assertEquals("false", answer.get("result"));
		// A refused message leaves neither a task row nor a folder behind.
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_dx_mms_task"));
		assertEquals(0, work.list().length);
	}

	@Test
	public void timedSendingIsAOneShotJobAtTheGivenHour() throws Exception {
		// Timed sending registers a Quartz job, so the scheduler must run; cleanUp shuts it down.
		QuartzApi.start();
		// Tomorrow, 86,400,000 ms ahead, at 12:30:00, so the trigger cannot fire during the test.
		String at = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L)) + " 12:30:00";
		send("ds", at, "正文");
		Trigger trigger = QuartzApi.getScheduler().getTriggersOfJob(new JobKey("task_mms-" + taskid())).get(0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(at), trigger.getNextFireTime());
		// Nothing is queued before the job fires; calling mmsTask directly then does the job's
		// work, giving the two unicom batch rows.
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_dx_mms_send"));
		new MMS().mmsTask(taskid());
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select status from t_dx_mms_task") != 7; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, Db.getJtN().queryForInt("select count(1) from t_dx_mms_send"));
	}

	@Test
	public void resultsDetailContentAndDelete() throws Exception {
		send("imm", "", "正文");
		String taskid = taskid();
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select status from t_dx_mms_task") != 7; i++) {
			Thread.sleep(100);
		}
		assertEquals("主题", rows(call(URL, "admin", "method", "getMMSResultList"), "table_list").get(0).get("subject"));
		// u1 created no task, so its list is empty.
		assertEquals(0, rows(call(URL, "u1", "method", "getMMSResultList"), "table_list").size());
		// Two unicom batches plus the mobile row make three result rows.
		assertEquals(3, rows(call(URL, "admin", "method", "sendResult", "taskid", taskid), "table_list2").size());
		// The detail echoes the receiver field as typed.
		assertEquals("13100000001,13100000002,13100000003,13800000004", ((Map) call(URL, "admin", "method", "getMMSSendDeil", "taskid", taskid)
				.get("formData")).get("name"));
		assertEquals("正文", ((Map) call(URL, "admin", "method", "getMMSSendContent", "taskid", taskid).get("extendData")).get("content"));
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "deleteSend", "table_list_checkbox", taskid).get("result"));
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_dx_mms_task"));
	}

	@Test
	public void templatePicturesAreListedAndDeletedInsideTheirFolderOnly() throws Exception {
		assertEquals("a.png", ((Map) ((List) call(URL, "admin", "method", "getModelPric", "flag", "0").get("list")).get(0)).get("file"));
		assertEquals("b.png", ((Map) ((List) call(URL, "admin", "method", "getModelPric", "flag", "1").get("list")).get(0)).get("file"));
		// u1 has no own folder, and the list then holds a single null element.
		assertNull(((List) call(URL, "u1", "method", "getModelPric", "flag", "1").get("list")).get(0));
		// A unicom account for admin with balance 500, which getModelPricAccount returns beside
		// the one own picture.
		sql("insert into t_dx_account_list(accountid,account,lxdm,lxid,type_mobile,type_channel) values(1,'acc','yh','admin','uni','sp')",
				"insert into t_dx_account_balance values(1,500)");
		Map withAccount = call(URL, "admin", "method", "getModelPricAccount");
		assertEquals("acc", withAccount.get("accounts"));
		assertEquals(500, withAccount.get("BALANCE"));
		assertEquals(1, ((List) withAccount.get("list")).size());
		// The "../" name under flag 1 must not reach the shared folder, so a.png survives.
		call(URL, "admin", "method", "delModelImg", "flag", "1", "iname", "../sdunisiimagemodel/a.png");
		assertTrue(new File(MODELS, "a.png").exists());
		// The reply carries the refreshed list, empty once a.png is gone.
		Map after = call(URL, "admin", "method", "delModelImg", "flag", "0", "iname", "a.png");
		assertFalse(new File(MODELS, "a.png").exists());
		assertTrue(((List) after.get("list")).isEmpty());
	}

	@Test
	public void dealImageScalesToTheWidthReducesColoursAndWritesGif() throws Exception {
		picture(new File(work, "p.png"), 300, 150);
		// A 300×150 PNG comes back as p.gif at 100×50 and the source is deleted. The 80×60 BMP
		// keeps its width of 80, and the 150×300 portrait becomes 50×100.
		assertEquals("p.gif", new DealImag().DealImage(work.getPath(), "p.png", 50, 100));
		BufferedImage gif = ImageIO.read(new File(work, "p.gif"));
		assertEquals(100, gif.getWidth());
		assertEquals(50, gif.getHeight());
		assertFalse(new File(work, "p.png").exists());
		picture(new File(work, "q.bmp"), 80, 60);
		assertEquals("q.gif", new DealImag().DealImage(work.getPath(), "q.bmp", 50, 100));
		assertEquals(80, ImageIO.read(new File(work, "q.gif")).getWidth());
		assertFalse(new File(work, "q.bmp").exists());
		picture(new File(work, "r.png"), 150, 300);
		new DealImag().DealImage(work.getPath(), "r.png", 50, 100);
		BufferedImage portrait = ImageIO.read(new File(work, "r.gif"));
		assertEquals(Arrays.asList(50, 100), Arrays.asList(portrait.getWidth(), portrait.getHeight()));
	}

	/** Uploads through the real FTP server: a nested folder, one file, and what fails. */
	@Test
	public void ftpUploadReportsWhatItUploaded() throws Exception {
		File sub = new File(work, "a");
		sub.mkdir();
		Files.write(new File(sub, "1.txt").toPath(), "1".getBytes());
		for (String name : new String[] { "2.txt", "3.txt", "4.txt" }) {
			Files.write(new File(work, name).toPath(), name.getBytes());
		}
		// One nested folder and three top-level files, uploaded for user u1.
		assertTrue(new mivovan.ict.dx.unit.FileFTPUpload().uploadManyFile(work.getPath(), "u1"));
		assertEquals(Arrays.asList("2.txt", "3.txt", "4.txt", "u1"), sorted(new File(ftpRoot, "u1/" + work.getName()).list()));
		assertTrue(new File(ftpRoot, "u1/" + work.getName() + "/u1/a/1.txt").exists());
		// A folder that does not exist makes the upload report false.
		assertFalse(new mivovan.ict.dx.unit.FileFTPUpload().uploadManyFile(new File(work, "none").getPath(), "u1"));
		// A single file goes to the FTP root itself.
		assertTrue(new mivovan.ict.dx.unit.FileFTPUpload().fileUpload(new File(work, "2.txt").getPath()));
		assertTrue(new File(ftpRoot, "2.txt").exists());
		assertFalse(new mivovan.ict.dx.unit.FileFTPUpload().fileUpload(new File(work, "none.txt").getPath()));
	}
}
