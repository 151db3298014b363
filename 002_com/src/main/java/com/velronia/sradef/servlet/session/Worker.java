/*
 * Holds one session's identity in two fields, a login and a level, plus a session number; the many
 * getters and setters are aliases over them for the interfaces it implements. The number comes
 * from a JVM-wide counter and is kept in step with the level by setUserLevel. The forward methods
 * all end in FrontController.dispatch with this worker, so the next handler sees the same session.
 */
package com.velronia.sradef.servlet.session;

import com.velronia.sradef.servlet.FrontController;
import com.velronia.sradef.servlet.handler.RequestHandler;
import com.velronia.sradef.servlet.handler.WorkerSession;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The session's worker, kept in the HTTP session as attribute "Worker": who is logged in, at which level
 * (0 nobody, 1 user, 2 administrator), and the in-process dispatch from one operation to another.
 * The handlers know it under several names; they are all this one object.
 */
public class Worker implements Serializable, WorkerRole, com.velronia.sradef.servlet.support.WorkerRole, WorkerSession, RequestHandler {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by all sessions and is not part of a serialized worker; it counts up
	 * from 0 in each JVM run.
	 */
	private static final AtomicInteger sessionCounter = new AtomicInteger();

	private String login;
	private int userLevel;
	private int id;
	private String operationName;

	/** Logs the user in: the login, the level and a new session number. */
	public void login(String login, int level) {
		this.login = login;
		this.userLevel = level;
		// A fresh number on every log-in, even when one was already held.
		this.id = sessionCounter.incrementAndGet();
	}

	public String getLoginName() {
		return login;
	}

	public String getLogin() {
		return login;
	}

	public String getLoggedInUser() {
		return login;
	}

	public String getLoginId() {
		return login;
	}

	public String getUserName() {
		return login;
	}

	public void setLogin(String login) {
		// Changes the name only; level and session number stay.
		this.login = login;
	}

	public void setUserName(String userName) {
		this.login = userName;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int level) {
		this.userLevel = level;
		// A positive level assigns a number only if none is held, and level 0 clears it. E.g. with
		// id 0, setUserLevel(2) gives the next number, say 7; setUserLevel(1) keeps 7;
		// setUserLevel(0) gives 0. A negative level leaves the id as it is.
		if (level > 0 && id == 0) {
			id = sessionCounter.incrementAndGet();
		} else if (level == 0) {
			id = 0;
		}
	}

	public int getAccessLevel() {
		return userLevel;
	}

	public int getWorkerType() {
		return userLevel;
	}

	public int getRole() {
		return userLevel;
	}

	public int getAppMode() {
		return userLevel;
	}

	public int getId() {
		return id;
	}

	public int getSessionId() {
		return id;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/** A phone or tablet browser is sent to the mobile pages. */
	public boolean needsMdhRedirect(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		if (agent == null) {
			return false;
		}
		// Lower-cased so the substring tests ignore case.
		agent = agent.toLowerCase();
		return agent.contains("iphone") || agent.contains("ipod") || agent.contains("ipad") || agent.contains("android")
				|| agent.contains("blackberry") || agent.contains("windows phone") || agent.contains("mobile");
	}

	/** Runs another operation's handler on the same request. */
	public void forwardTo(String operation, HttpServletRequest request, HttpServletResponse response) {
		FrontController.dispatch(operation, request, response, this);
	}

	public void forward(String operation, HttpServletRequest request, HttpServletResponse response) {
		forwardTo(operation, request, response);
	}

	public void processOperation(String operation, HttpServletRequest request, HttpServletResponse response) {
		forwardTo(operation, request, response);
	}

	public void executeOperation(String operation, HttpServletRequest request, HttpServletResponse response) {
		forwardTo(operation, request, response);
	}
}
