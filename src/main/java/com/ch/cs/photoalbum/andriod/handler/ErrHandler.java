package com.ch.cs.photoalbum.andriod.handler;

/**
 * 客户端线程异常捕获类
 */
public class ErrHandler implements Thread.UncaughtExceptionHandler {

	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

		processExcption(thread.getName(), throwable);
	}

	/**
	 * 客户端线程异常处理方法
	 * @param fileName 上下文名称
	 * @param throwable 未被捕获异常
	 */
	public void processExcption(String fileName, Throwable throwable) {

	}

}
