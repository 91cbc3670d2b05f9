/*
 * Shared Spring Data base for String-keyed entities, adding CRUD, paging and Specification queries
 * without being instantiated itself.
 */
package com.lordeza.im.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<T> extends JpaRepository<T, String>, JpaSpecificationExecutor<T> {
}
