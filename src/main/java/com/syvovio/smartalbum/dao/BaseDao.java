/*
 * Empty marker interface, typed by entity, that HttpDao implements.
 */
package com.syvovio.smartalbum.dao;

public interface BaseDao<T> {

}
