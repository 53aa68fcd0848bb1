/*
 * Declares an empty generic interface that service classes implement, parameterized by entity
 * type.
 */
package com.syvovio.smartalbum.service;

public  interface BaseService<T>   {
}
