/*
 * Wraps a Smack XMPP connection that connects in the constructor and forwards each received
 * message to an Android Handler. Each chat, local or remote, gets a listener that posts incoming
 * messages with the Smack Message as obj. getoffMSG forwards stored offline messages the same way.
 * setHandler must be called before any message arrives or offline messages are fetched. Failures
 * are caught and their text is kept in err instead of being thrown.
 */
package com.solvotia.app.x_svr;

import android.os.Handler;

import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.OfflineMessageManager;

public class connXMPP {
	private Handler handler;
	private String service = "";
	/**
	 * Holds the message of the latest failure; each new failure overwrites it.
	 */
	private String err="";
	private XMPPConnection connection;

	// 用户初始化服务请求
	public connXMPP(String host, int port) {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		// With SASL off, login uses the non-SASL method.
		config.setSASLAuthenticationEnabled(false);

		connection = new XMPPConnection(config);
		try {
			// If connecting fails, the object still exists but stays unconnected, and login then
			// returns 0.
			connection.connect();
			ChatManager chatManager = connection.getChatManager();
			chatManager.addChatListener(new MyChatManagerListener());
		} catch (XMPPException e) {
			err=e.getMessage();
		}
	}
	
	public String getErr(){
		return err;
	}

	public void setService(String Service) {
		this.service = Service;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Reconnects a dropped connection before returning it; on failure err is set and the
	 * unconnected connection is still returned.
	 */
	public XMPPConnection getconn() {
		try {
			if (!(connection.isConnected())) {
				connection.connect();
			}
		} catch (XMPPException e) {
			err=e.getMessage();
		}
		return connection;
	}

	// 登录服务器
	public int login(String user, String pass) {
		// Result codes: 0 means not connected or every login failed, 1 means user login, and 2
		// means anonymous login; for example a wrong password falls back to anonymous and returns
		// 2.
		int i=0;
		if (connection.isConnected()) {
			try {
				if (user.equals("")) {
					connection.loginAnonymously();
					i=2;
				} else {
					connection.login(user, pass);
					i=1;
				}
			} catch (XMPPException e1) {
				err=e1.getMessage();
				
				// 登录失败则匿名登录
				try{
					connection.loginAnonymously();
					i=2;
				}catch (XMPPException ee){
					ee.printStackTrace();
					err=ee.getMessage();
				}
			}
		}
		return i;
		
	}

	// 接收离线消息
	public void getoffMSG() {
		OfflineMessageManager offlineManager = new OfflineMessageManager(
				connection);
		try {
			// The count is checked first so the message list is only fetched when messages are
			// waiting.
			int count = offlineManager.getMessageCount();
			// 获取等待离线消息的数量
			if (count > 0) {
				Iterator<Message> it = offlineManager.getMessages();
				while (it.hasNext()) {
					Message message = it.next();
					// handler 处理多消息
					android.os.Message m = handler.obtainMessage();
					m.obj = message;
					m.sendToTarget();
				}
				// Deleted from the server only after every message has been posted to the handler.
				offlineManager.deleteMessages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 断开服务器连接
	public void disConnect() {
		try {
			if (connection.isConnected()) {
				connection.disconnect();
			}

		} catch (Exception e) {

			err=e.getMessage();
		}
	}

	// 以用户建立单聊
	public void CreateChat(String user, String Body) {
		// Addressed as user@service, for example "u1" with service "s" becomes "u1@s".
		String to = user + "@" + this.service;
		Message msg = new Message(to, Message.Type.chat);
		msg.setSubject("chat");
		msg.setBody(Body);
		connection.sendPacket(msg);
	}

	// 以组群播广
	public void BroadcastMSG(String group, String Sub, String Body) {
		String to = group + "@broadcast" + "." + this.service;
		Message msg = new Message();
		msg.setTo(to);
		msg.setSubject(Sub);
		msg.setBody(Body);
		connection.sendPacket(msg);
	}

	/******* 消息处理 *******/
	class MyChatManagerListener implements ChatManagerListener {
		public void chatCreated(final Chat chat, final boolean createdLocally) {
			chat.addMessageListener(new MessageListener() {
				public void processMessage(Chat chat, Message msg) {
					// handler 处理多消息
					android.os.Message m = handler.obtainMessage();
					m.obj = msg;
					m.sendToTarget();
				}
			});
		}
	}

}
