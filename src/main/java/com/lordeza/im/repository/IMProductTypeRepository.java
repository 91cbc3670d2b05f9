package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.IMProductTypeEntity;

/**
 * <p>
 * 产品:业务配置关系 Repository
 * </p>
 */
public interface IMProductTypeRepository extends BaseRepository<IMProductTypeEntity> {
	
	/**
	 * 通过产品编码，查询产品:业务的配置关系表
	 * @param productCode
	 * @return
	 */
	IMProductTypeEntity findByProductCode(String productCode);
	
	/**
	 * 通过业务编码，查询产品:业务的配置关系表
	 * @param busiCode
	 * @return
	 */
	IMProductTypeEntity findByBusiCode(String busiCode);
	
	/**
	 * 通过产品编码模糊匹对，查询产品:业务的配置关系表
	 * @param productCode
	 * @return
	 */
	IMProductTypeEntity findByProductCodeLike(String productCode);

}
