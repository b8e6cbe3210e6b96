/*
 * Saves files from a multipart HTTP request under the application's upload folder and returns one
 * UploadVO per accepted attachment. A shared singleton holds one DiskFileItemFactory that each
 * upload call reconfigures before parsing. Parsing runs in two passes: the first copies every
 * plain form field into request attributes, and the second reads those attributes by local id to
 * fill in credits and titles. Size, count and extension limits come from ForumSetting.
 */
package com.alvero.ejforum.util;

import com.alvero.ejforum.common.AppContext;
import com.alvero.ejforum.common.ForumSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MyFileUpload {

	/**
	 * Created lazily on first getInstance call and then reused for every later call.
	 */
	private static MyFileUpload instance = null;

	private DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();

	protected MyFileUpload() {
	}

	public static MyFileUpload getInstance() {
		if (instance == null) {
			instance = new MyFileUpload();
		}
		return instance;
	}

	public ArrayList<UploadVO> upload(HttpServletRequest request) throws Exception {
		// A null type makes the files go into a year-and-month folder.
		return upload(request, null);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<UploadVO> upload(HttpServletRequest request, String type) throws Exception {
		// Stays null, so the caller gets null rather than an empty list when nothing is accepted.
		ArrayList<UploadVO> results = null;

		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (!isMultipart) {
			return null;
		}
		String uploadPath = AppContext.getInstance().getRealPath() + "upload/";
		File repository = new File(uploadPath + "temp");
		if (!repository.exists()) {
			repository.mkdir();
		}

		// Items larger than this many bytes are buffered in the temp repository instead of in
		// memory.
		fileItemFactory.setSizeThreshold(4096); // 4096=4K缓冲内存，之后存放到临时文件夹(repository)
		fileItemFactory.setRepository(repository);
		ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
		ForumSetting setting = ForumSetting.getInstance();
		int maxSize = setting.getInt(ForumSetting.FUNCTIONS, "maxAttachSize");
		int maxUpload = setting.getInt(ForumSetting.FUNCTIONS, "maxAttachNum");
		String allowExt = setting.getString(ForumSetting.FUNCTIONS, "allowAttachTypes");
		if (maxSize == 0) {
			// -1 tells commons-fileupload to apply no limit on request size.
			upload.setSizeMax(-1);
		} else {
			// The setting is in KB, multiplied by 1000: a setting of 500 allows 500,000 bytes for
			// the whole request.
			upload.setSizeMax(maxSize * 1000); // KB
		}
		upload.setHeaderEncoding("ISO-8859-1");
		List<FileItem> items = upload.parseRequest(request);

		String sdir = null;

		Calendar calendar = null;
		if (type == null) {
			// 按年月分目录，如 202401/
			calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			String dirName = String.valueOf(year);
			// Pads the month to two digits, so month 3 becomes "03" after the year.
			if (month <= 9) {
				dirName += "0";
			}
			dirName += String.valueOf(month);

			sdir = dirName + "/";
		} else {
			calendar = Calendar.getInstance();
			sdir = type + "/" + String.valueOf(calendar.get(Calendar.YEAR)) + "/";
		}

		File upFolder = new File(uploadPath + sdir);
		if (!upFolder.exists()) {
			upFolder.mkdirs();
			// An index.jsp in the upload root, if present, is copied into each folder when that
			// folder is created.
			File index = new File(uploadPath + "index.jsp");
			if (index.exists()) {
				AppUtils.copyTo(index, uploadPath + sdir + "index.jsp");
			}
		}

		FileItem fileItem;
		// Runs before the main loop so that attachcredits_ and attachtitle_ values can be found
		// whatever order the fields arrived in.
		for (int i = 0; i < items.size(); i++) {
			fileItem = items.get(i);
			if (fileItem.isFormField()) {
				request.setAttribute(fileItem.getFieldName(), fileItem.getString());
			}
		}
		String fieldname, filename, localname, localid, attachid;
		int splitIndex;
		int credits;

		UploadVO uploadVO;
		for (int i = 0; i < items.size(); i++) {
			fileItem = items.get(i);
			fieldname = fileItem.getFieldName();
			if (fileItem.isFormField()) {
				if (fieldname.startsWith("attachid_")) {
					attachid = fileItem.getString().trim();
					if (attachid.length() > 0) {
						// The local id is the text after the first underscore: "attachid_7" gives
						// "7".
						localid = fieldname.substring(fieldname.indexOf('_') + 1);
						if (results == null) {
							results = new ArrayList<UploadVO>();
						}
						uploadVO = new UploadVO();
						uploadVO.attachID = attachid;
						uploadVO.localID = localid;
						try {
							uploadVO.credits = Math.abs(Integer.parseInt(PageUtils
									.decodeAttr((String) request.getAttribute("attachcredits_" + localid))));
						} catch (Exception ign) {
						}
						uploadVO.localname = PageUtils.decodeAttr((String) request.getAttribute("serverfile_" + localid));
						uploadVO.title = PageUtils.decodeAttr((String) request.getAttribute("attachtitle_" + localid));
						results.add(uploadVO);
						// Stops once maxUpload entries are collected; a size of 0 or less never
						// matches after an add, so no cap applies then.
						if (results.size() == maxUpload) {
							return results;
						}
					}
				}
				continue;
			}
			filename = fileItem.getName();
			if (filename == null || filename.length() <= 0) {
				continue;
			}
			if (fileItem.getSize() <= 0) {
				continue;
			}
			// Keeps only the last path segment of the client name: "C:\dir\a.txt" becomes "a.txt".
			splitIndex = filename.lastIndexOf('\\'); // windows
			if (splitIndex < 0) {
				splitIndex = filename.lastIndexOf('/');
			}
			if (splitIndex >= 0) {
				filename = filename.substring(splitIndex + 1);
			}
			if (filename.length() == 0) {
				continue;
			}
			// Headers were read as ISO-8859-1, which maps each byte to one char, so getBytes
			// recovers the raw bytes for decoding as GBK.
			filename = new String(filename.getBytes("ISO-8859-1"), "GBK");
			localid = fieldname.substring(fieldname.indexOf('_') + 1);
			// A random UUID names the stored file, and the extension is added only when the name
			// has a dot and an allow list is set.
			localname = sdir + UUID.randomUUID().toString();
			splitIndex = filename.lastIndexOf('.');
			if (splitIndex >= 0 && allowExt.trim().length() > 0) {
				String ext = filename.substring(splitIndex + 1);
				if (!isAllowedExt(allowExt, ext)) {
					throw new Exception("\u53ea\u5141\u8bb8\u4e0a\u4f20\u5982\u4e0b\u6269\u5c55\u540d\u7684\u9644\u4ef6: " + allowExt);
				}
				localname += "." + ext;
			}

			fileItem.write(new File(uploadPath + localname));

			if (results == null) {
				results = new ArrayList<UploadVO>();
			}
			uploadVO = new UploadVO();
			uploadVO.localname = localname;
			uploadVO.filename = filename;
			uploadVO.filesize = fileItem.getSize();
			uploadVO.localID = localid;
			credits = 0;
			// Credits stay 0 when the attribute is missing or not numeric; a negative number is
			// stored as its absolute value.
			try {
				credits = Math.abs(Integer.parseInt(PageUtils
						.decodeAttr((String) request.getAttribute("attachcredits_" + localid))));
			} catch (Exception ign) {
			}
			uploadVO.credits = credits;
			uploadVO.title = PageUtils.decodeAttr((String) request.getAttribute("attachtitle_" + localid));

			results.add(uploadVO);
			// 数量限制检测
			if (results.size() == maxUpload) {
				return results;
			}
		}

		return results;
	}

	private static boolean isAllowedExt(String allowExt, String ext) {
		if (ext == null || ext.length() == 0) {
			return false;
		}
		// Entries may be split by whitespace, commas, semicolons or pipes, and a leading dot is
		// ignored: "jpg, .PNG;gif" accepts "png".
		for (String item : allowExt.trim().split("[\\s,;|]+")) {
			if (item.startsWith(".")) {
				item = item.substring(1);
			}
			if (item.length() > 0 && item.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Describes either a newly stored file (filename, localname, filesize) or a reference to an
	 * existing attachment through attachID.
	 */
	public static class UploadVO {
		public String attachID = null;
		public String filename = null;
		public String localname = null;
		public long filesize = 0;
		public int credits = 0;
		public String localID = null;
		public String title = null;
		public char state = 'N';
	}
}
