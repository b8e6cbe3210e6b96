/*
 * Posts multipart requests through MyFileUpload and checks the returned UploadVO list and the
 * stored files under the upload folder of the test web root. Fields with an _n suffix describe
 * attachment n: the new file is number 1, while attachid_2 and serverfile_2 refer to a file
 * already on the server. Plain form fields end up as request attributes.
 */
package com.alvero.ejforum.util;

import static com.alvero.ejforum.ForumTestSupport.multipart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.util.MyFileUpload.UploadVO;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * MyFileUpload on multipart requests, writing into the upload folder of the test web root.
 */
public class MyFileUploadTest {
	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
	}

	@Test
	public void uploadStoresFilesAndReadsAttachFields() throws Exception {
		// The Windows path of the file name is cut to its last part, 报告.txt.
		MockHttpServletRequest req = multipart("d:\\docs\\报告.txt", "hello".getBytes(StandardCharsets.UTF_8),
				"subject", "Hi", "attachtitle_1", "标题", "attachcredits_1", "-5",
				"attachid_2", " 77 ", "serverfile_2", "202601/old.zip", "attachtitle_2", "Old");
		ArrayList<UploadVO> files = MyFileUpload.getInstance().upload(req);
		assertEquals("Hi", req.getAttribute("subject"));
		assertEquals(2, files.size());

		// The existing attachment comes first: its ID is trimmed, its local name kept, and with no
		// attachcredits field its credits are 0.
		UploadVO old = files.get(0);
		assertEquals("77", old.attachID);
		assertEquals("2", old.localID);
		assertEquals("202601/old.zip", old.localname);
		assertEquals("Old", old.title);
		assertEquals(0, old.credits);

		UploadVO file = files.get(1);
		assertEquals("报告.txt", file.filename);
		assertEquals("1", file.localID);
		assertEquals("标题", file.title);
		// The credits field -5 is read as 5.
		assertEquals(5, file.credits);
		// filesize is the byte count: 5 for hello.
		assertEquals(5, file.filesize);
		String month = new SimpleDateFormat("yyyyMM").format(new Date());
		// The stored name is the upload month as yyyyMM, a 36-character name of hex digits and
		// dashes, and the original extension.
		assertTrue(file.localname, file.localname.matches(month + "/[0-9a-f-]{36}\\.txt"));
		assertEquals("hello", new String(Files.readAllBytes(Paths.get(ForumTestSupport.webRoot, "upload", file.localname)),
				StandardCharsets.UTF_8));
	}

	@Test
	public void uploadIntoANewTypeFolder() throws Exception {
		// The second argument names a type folder not yet present; the file is still stored and
		// readable under upload.
		ArrayList<UploadVO> files = MyFileUpload.getInstance().upload(multipart("a.txt", new byte[] {1}), "face");
		assertTrue(Files.isRegularFile(Paths.get(ForumTestSupport.webRoot, "upload", files.get(0).localname)));
	}

	@Test
	public void uploadRefusesOtherExtensions() throws Exception {
		// A request that is not multipart returns null.
		assertNull(MyFileUpload.getInstance().upload(new MockHttpServletRequest("POST", "/post.jsp")));
		try {
			MyFileUpload.getInstance().upload(multipart("run.exe", new byte[] {1}));
			fail();
		} catch (Exception e) {
			// An extension outside allowAttachTypes fails with a message that lists them.
			assertEquals("只允许上传如下扩展名的附件: " + ForumSetting.getInstance().allowAttachTypes, e.getMessage());
		}
	}
}
