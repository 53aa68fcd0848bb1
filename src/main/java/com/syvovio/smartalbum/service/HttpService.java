/*
 * Supplies an empty abstract base linking HTTP-backed services to BaseService's entity type
 * parameter.
 */
package com.syvovio.smartalbum.service;

public abstract class HttpService<T> implements BaseService<T> {

	
}
