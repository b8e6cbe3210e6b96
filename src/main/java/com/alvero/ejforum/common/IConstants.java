package com.alvero.ejforum.common;

/**
 * 系统中常用数值
 */
public interface IConstants {
	// =======================Permission Constant Definition=============
	// 能否访问论坛
	public final static char PERMIT_VISIT_FORUM = 'A';
	// 可查看论坛会员
	public final static char PERMIT_VIEW_MEMBERS = 'B';
	// 可查看会员个人信息
	public final static char PERMIT_VIEW_USERINFO = 'C';
	// 显示统计信息
	public final static char PERMIT_VIEW_STAT = 'D';
	//  可上传头像
	public final static char PERMIT_UPLOAD_AVATAR = 'E';
	// 允许发表新主题贴
	public final static char PERMIT_NEW_TOPIC = 'F';
	// 允许发表新回复
	public final static char PERMIT_NEW_REPLY = 'G';
	// 允许发表悬赏帖
	public final static char PERMIT_NEW_REWARD = 'W';
	// 允许发表投票帖
	public final static char PERMIT_NEW_VOTE = 'X';
	// 允许回复是否隐藏内容
	public final static char PERMIT_HIDE_POST = 'H';
	// 帖子中允许是否包含HTML
	public final static char PERMIT_USE_HTML = 'I';
	// 是否允许下载主题类型的附件
	public final static char PERMIT_DOWNLOAD = 'J';
	// 是否允许上传附件
	public final static char PERMIT_UPLOAD = 'K';
	// 允许置顶/解除置顶帖子
	public final static char PERMIT_TOP_POST = 'T';
	// 不允许搜索本版面帖子
	public final static char NOT_PERMIT_SEARCH = 'Z';
	// 允许全局置顶/解除全局置顶帖子
	public final static char PERMIT_TOP_GLOBAL = 'V';
	// 允许编辑帖子
	public final static char PERMIT_EDIT_POST = 'L';
	// 允许删除帖子
	public final static char PERMIT_DELETE_POST = 'M';
	// 允许关闭帖子
	public final static char PERMIT_CLOSE_POST = 'N';
	// 允许移动帖子
	public final static char PERMIT_MOVE_POST = 'O';
	// 允许 编辑注册用户信息--后台管理
	public final static char PERMIT_EDIT_USER = 'P';
	// 	Credits Manipulation 允许编辑用户积分字段--后台管理
	public final static char PERMIT_EDIT_CREDITS = 'Q';
	// 允许禁止用户通行证帐号(禁止登录)
	public final static char PERMIT_BAN_USER = 'R';
	// 允许审核用户帐号--后台管理
	public final static char PERMIT_AUDIT_USER = 'S';
	// 允许删除用户--后台管理
	public final static char PERMIT_DELETE_USER = 'U';
	// 允许设置主题分类
	public final static char PERMIT_EDIT_CATS = 'Y';
}
