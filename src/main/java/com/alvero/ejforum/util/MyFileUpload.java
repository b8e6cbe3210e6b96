/*
 * Parses a multipart request into UploadVO entries, both for newly sent files and for attachments
 * already stored, which the form names by attachid_ fields. Form fields are first copied into
 * request attributes, so each attachment can find its attachcredits_, attachtitle_ and serverfile_
 * values by the suffix after the first underscore of its field name. New files are written below
 * the upload directory under a random UUID name, in a per-month folder or, when a subdirectory is
 * given, a per-year folder below it. A non-multipart request gives null, and so does a request
 * that yields no attachment.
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
	 * The one shared instance, created by the first call to getInstance.
	 */
	private static MyFileUpload instance = null;
	private DiskFileItemFactory factory = new DiskFileItemFactory();
	
	protected MyFileUpload() {
	}
	
	public static MyFileUpload getInstance() {
		if (instance == null) {
			instance = new MyFileUpload();
		}
		return instance;
	}
	
	public ArrayList<UploadVO> upload(HttpServletRequest request)
		throws Exception {
		return upload(request, null);
	}
	
	public ArrayList<UploadVO> upload(HttpServletRequest request, String subDir) throws Exception {
		ArrayList<UploadVO> result = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (!isMultipart) {
			return null;
		}
		
		String uploadPath = AppContext.getInstance().getRealPath() + "upload/";
		File tempPathFile = new File(uploadPath + "temp");
		if (!tempPathFile.exists()) {
			tempPathFile.mkdir();
		}
		// Parts up to 4096 bytes stay in memory, and larger ones are spooled to the temp folder.
		factory.setSizeThreshold(4096);
		factory.setRepository(tempPathFile);
		
		ServletFileUpload upload = new ServletFileUpload(factory);
		ForumSetting setting = ForumSetting.getInstance();
		int maxAttachSize = setting.maxAttachSize;
		int maxAttachNum = setting.maxAttachNum;
		String allowAttachTypes = setting.allowAttachTypes;
		// maxAttachSize is counted in units of 1000 bytes and caps the whole request, so 500
		// allows 500000 bytes. A value of 0 lifts the cap, which is set as -1.
		if (maxAttachSize == 0) {
			upload.setSizeMax(-1);
		} else {
			upload.setSizeMax(maxAttachSize*1000);
		}
		// Reading headers as ISO-8859-1 keeps the raw bytes of file names, which postName later
		// decodes as UTF-8.
		upload.setHeaderEncoding("ISO-8859-1");
		
		List items = upload.parseRequest(request);
		FileItem item = null;
		File subdirfile = null;
		String sdir = null;
		if (subDir == null) {
			// A month below 10 gets a leading zero, so month 3 ends the folder name in "03/". The
			// per-year branch gives "subDir/year/".
			Calendar cal = Calendar.getInstance();
			String dirName = String.valueOf(cal.get(Calendar.YEAR));
			int month = cal.get(Calendar.MONTH)+1;
			if(month <= 9) {
				dirName += "0";
			}
			dirName += String.valueOf(month);
			dirName += "/";//'/'在所有操作系统通用
			sdir = dirName;
		} else {
			Calendar cal = Calendar.getInstance();
			String dirName = subDir;
			dirName += "/" + String.valueOf(cal.get(Calendar.YEAR));
			dirName += "/";//'/'在所有操作系统通用
			sdir = dirName;
		}
		subdirfile = new File(uploadPath + sdir);
		// A newly made folder gets a copy of the upload directory's index.jsp when that file
		// exists.
		if (!subdirfile.exists()) {
			subdirfile.mkdirs();
			File indexfile = new File(uploadPath + "index.jsp");
			if (indexfile.exists()) {
				AppUtils.copyTo(indexfile, uploadPath + sdir + "index.jsp");
			}
		}
		
		//记录所有的表单变量到request属性中，一般用于放回浏览器中用于再次编辑
		//表单字段顺序不保证，所以在应用这些变量时注意一定要做非空判断
		for (int i=0; i<items.size(); i++) {
			// This pass runs before the file pass, so every attachment can look up its credits and
			// title whatever order the fields came in.
			item = (FileItem) items.get(i);
			if (item.isFormField())
				request.setAttribute(item.getFieldName(), item.getString());
		}
		
		String fieldName = null;
		String localID = null;
		String attachID = null;
		String attachTitle = null;
		String postName = null;
		String serverFile = null;
		String extName = null;
		String attachCredits = null;//附件下载所需积分
		for (int i=0; i<items.size(); i++) {
			item = (FileItem) items.get(i);
			fieldName = item.getFieldName();
			if (!item.isFormField()) {
				String fileName = item.getName();
				// Empty file inputs and zero-byte files are skipped. A full client path is cut
				// after its last '\' or, failing that, its last '/'.
				if (fileName == null || fileName.length() <= 0 || item.getSize() <= 0)
					continue;
				int splitIndex = fileName.lastIndexOf('\\');
				if (splitIndex < 0)
					splitIndex = fileName.lastIndexOf('/');
				if (splitIndex >= 0) {
					fileName = fileName.substring(splitIndex + 1);
				}
				if (fileName.length() == 0) {
					continue;
				}
				
				postName = new String(fileName.getBytes("ISO-8859-1"), PageUtils.charset);
				// The text after the first '_' links the file to its other fields; a field named
				// "file_3" gives "3".
				localID = fieldName.substring(fieldName.indexOf('_') + 1);
				
				serverFile = sdir + UUID.randomUUID().toString();
				
				//配置了允许的扩展名时校验扩展名，并附加到服务器文件名
				splitIndex = postName.lastIndexOf('.');
				// Extensions are checked only when allowAttachTypes is not blank. A name without
				// '.' passes unchecked and is stored with no extension.
				if (splitIndex >= 0 && allowAttachTypes.trim().length() > 0) {
					extName = postName.substring(splitIndex + 1);
					if (!isAllowedExt(allowAttachTypes, extName))
						throw new Exception("只允许上传如下扩展名的附件: " + allowAttachTypes);
					serverFile += '.' + extName;
				}
				item.write(new File(uploadPath + serverFile));
				if (result == null) {
					result = new ArrayList<UploadVO>();
				}
				UploadVO fileobj = new UploadVO();
				fileobj.localname = serverFile;//文件在服务器的路径
				fileobj.filename = postName;
				fileobj.filesize = item.getSize();
				fileobj.localID = localID;
				
				// Credits are taken as an absolute value, so "-5" gives 5. Missing or non-numeric
				// credits leave the default of 0.
				attachCredits = (String)request.getAttribute("attachcredits_" + localID);
				try {
					fileobj.credits = Math.abs(Integer.parseInt(PageUtils.decodeAttr(attachCredits)));
				} catch (Exception e) {
					//积分无效时保持默认值
				}
				
				attachTitle = (String) request.getAttribute("attachtitle_" + localID);
				fileobj.title = PageUtils.decodeAttr(attachTitle);

				result.add(fileobj);
				// New and kept attachments count together toward maxAttachNum, and any items after
				// the cap is reached are ignored.
				if (result.size() == maxAttachNum) {
					break;
				}
			} else {
				if (fieldName.startsWith("attachid_")) {
					attachID = item.getString().trim();
					if (attachID.length() <= 0) {
						continue;
					}
					localID = fieldName.substring(fieldName.indexOf('_') + 1);
					if (result == null)
						result = new ArrayList<UploadVO>();
					UploadVO fileobj = new UploadVO();
					fileobj.attachID = attachID;
					fileobj.localID = localID;
					
					attachCredits = (String)request.getAttribute("attachcredits_" + localID);
					try {
						fileobj.credits = Math.abs(Integer.parseInt(PageUtils.decodeAttr(attachCredits)));
					} catch (Exception e) {
						//积分无效时保持默认值
					}
					
					// A kept attachment takes its server path from its serverfile_ field instead
					// of from a file part.
					fileobj.localname = PageUtils.decodeAttr((String) request.getAttribute("serverfile_" + localID));

					attachTitle = (String) request.getAttribute("attachtitle_" + localID);
					fileobj.title = PageUtils.decodeAttr(attachTitle);

					result.add(fileobj);
					if (result.size() == maxAttachNum) {
						break;
					}
				}
			}
		}
		return result;
	}
	
	private static boolean isAllowedExt(String allowTypes, String ext) {
		if (ext.length() == 0) {
			return true;
		}
		// Allowed types are split on runs of non-alphanumeric characters, so "jpg, gif;zip" allows
		// jpg, gif and zip in any case. An empty extension, from a name ending in '.', is always
		// allowed.
		String[] types = allowTypes.split("[^0-9A-Za-z]+");
		for (int i = 0; i < types.length; i++) {
			if (types[i].length() > 0 && types[i].equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
	
	public static class UploadVO {
		public String attachID;
		public String filename;//本地标识,不含路径
		public String localname;//文件在服务器的标识，相对于uplaod目录
		public long filesize;//注意文件大小的单位是字节(Byte)
		public int credits;
		public String localID;
		public String title;
		public char state;//用来标识删除的(D)和未删除的(N)
		
		public UploadVO() {
			attachID = null;
			filename = null;
			localname = null;
			filesize = 0;
			credits = 0;
			localID = null;
			title = null;
			state = 'N';
		}
	}
}
