/*
 * Creates, refreshes, looks up and deletes per-account IM signatures stored through
 * ImSigRepository. Signatures come from TencentSigUtils.genNewTLSSignatureEx, using an
 * application's SDK id and key plus the account's SDK account, and each stored record carries a
 * close date string. saveSig and saveSigInfo both avoid storing a second record for an account.
 * saveSig does so with a JVM-wide monitor and a re-read; saveSigInfo uses a Redisson lock keyed by
 * account id. updateSigJob regenerates signatures whose close date has arrived and moves their
 * close date forward.
 */
package com.lordeza.im.service.impl;

import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImSigRepository;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.TencentSigUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * IMSigService实现类
 */
@Service
public class IMSigServiceImpl implements IMSigService {

	@Autowired
	private RedissonClient redissonClient;

	@Autowired
	private ImSigRepository sigRepository;
	@Autowired
	private ImAccountRepository accountRepository;
	@Autowired
	private ImApplicationRepository imApplicationRepository;

	private static final Logger log = LoggerFactory.getLogger(IMSigServiceImpl.class);
	/**
	 * Static, so it serializes the check-and-save step of every saveSig call in this JVM, whatever
	 * the account.
	 */
	private static final Object SAVE_SIG_LOCK = new Object();

	@Override
	public ImSigEntity saveSig(IMSaveSigBO sigBo) {
		String accountId = sigBo.getAccountId();
		String sdkAccount = sigBo.getSdkAccount();
		String sdkAppId = sigBo.getSdkAppId();
		String sdkAppKey = sigBo.getSdkAppKey();
		// An existing record is returned as-is, without regenerating its signature or looking at
		// its close date.
		ImSigEntity sig = sigRepository.findByAccountId(accountId);
		if (sig == null) {
			sig = new ImSigEntity();
			sig.setAccountId(accountId);
			String result = null;
			try {
				// The signature is generated before the lock is taken, so a caller that then loses
				// the re-check throws this one away.
				result = TencentSigUtils.genNewTLSSignatureEx(sdkAppId, sdkAppKey, sdkAccount);
				sig.setAccountSig(result);
			} catch (IOException e) {
				log.error("sdkAccount={},sdkAppId={},生成SIG异常:{}", sdkAccount, sdkAppId, e);
				// Nothing is saved on failure, and the caller receives an unchecked exception
				// instead of the IOException.
				throw new RuntimeException("SIG生成异常");
			}
			// The close date is the day DateUtils.getAfterCurrentDay(175) yields, formatted by
			// dateToSimpleString; updateSigJob later selects records by comparing this string.
			String closeDate = DateUtils.dateToSimpleString(DateUtils.getAfterCurrentDay(175));
			sig.setCloseDate(closeDate);
			ImSigEntity byAccountId;
			// re-check under the lock so concurrent callers don't save twice
			synchronized (SAVE_SIG_LOCK) {
				byAccountId = sigRepository.findByAccountId(accountId);
				if (byAccountId == null) {
					log.info("###开始保存生成的sig:accountId = {} , sdkAccount = {} , sdkAppId = {}", accountId, sdkAccount, sdkAppId);
					sigRepository.saveAndFlush(sig);
					return sig;
				} else {
					log.info("sig已存在，跳过保存，accountId={}", accountId);
				}
			}
			// Reached only when another caller stored a record between the first read and the
			// locked re-read; that stored record is returned in place of the new one.
			return byAccountId;
		}
		return sig;
	}

	/**
	 * 定时更新即将过期的SIG
	 *
	 * @return 执行结果
	 */
	@Override
	public String updateSigJob() {
		String closeDate = DateUtils.getCurrentDateSimpleToString();
		List<ImSigEntity> passSigList = null;
		try {
			// Selects records whose close date comes before the day after today, so records
			// closing today are included. If computing the date or querying fails, the catch falls
			// back to records closing exactly today.
			String nextDayToString = DateUtils.getNextDayToString(closeDate);
			passSigList = sigRepository.findByCloseDateBefore(nextDayToString);
			log.info("ceshiupdatesig更新sig,nextDayToString:{},size:{}", nextDayToString,
					passSigList.size());
		} catch (Exception e) {
			log.info("ceshiupdatesig更新sig error:{}",e);
			passSigList = sigRepository.findByCloseDate(closeDate);
			log.info("ceshiupdatesig更新sig,closeDate:{},size:{}", closeDate,
					passSigList.size());
		}
		if (passSigList != null && !passSigList.isEmpty()) {
			int size = passSigList.size();
			log.info("定时更新SIG,closeDate={}, size：{}", closeDate, size);
			// Caches each application by appId, so accounts sharing an application cause only one
			// application lookup per run.
			Map<String, ImApplicationEntity> mapApp = new HashMap<>(16);
			// Computed once before the loop, so every refreshed record gets the same new close
			// date from getAfterCurrentDay(145).
			String newDate = DateUtils.dateToSimpleString(DateUtils.getAfterCurrentDay(145));
			passSigList.stream().forEach((sigEntity) -> {
				String accountId = sigEntity.getAccountId();
				Optional<ImAccountEntity> one = accountRepository.findById(accountId);
				// A sig whose account no longer exists is skipped and left unchanged.
				if (!one.isPresent()) {
					System.out.println("账号不存在" + accountId);
					log.info("定时任务更新即将过期的sig 异常  账号不存在,closeDate={}, accountId={}", closeDate, accountId);
					return;
				}
				ImAccountEntity account = accountRepository.findById(accountId).get();
				String appId = account.getAppId();
				if (!mapApp.containsKey(appId)) {
					// get() throws if the application is missing, which propagates out of forEach
					// and stops the remaining updates.
					ImApplicationEntity app = imApplicationRepository.findById(account.getAppId()).get();
					mapApp.put(appId, app);
				}
				String signatureResult;
				try {
					signatureResult = TencentSigUtils.genNewTLSSignatureEx(mapApp.get(appId).getAppSdkId(),
							mapApp.get(appId).getAppSdkKey(), account.getSdkAccount());
					sigEntity.setAccountSig(signatureResult);
				} catch (IOException e) {
					// This record keeps its old signature and close date, so the next run selects
					// it again.
					log.error("出现异常:" + e.getMessage(), e);
					return;
				}
				sigEntity.setCloseDate(newDate);
				sigEntity.setUpdateDateTime(DateUtils.getCurrentDateToString());
				sigEntity.setUpdateUser("update-task");
				sigRepository.saveAndFlush(sigEntity);
			});
			// size counts every selected record, including those skipped above.
			return "执行完毕:" + size;
		}
		return "没有需要更新的SIG:".concat(closeDate);
	}

	@Override
	public ImSigEntity findSigByAccountId(String accountId) {
		// A null or empty id returns null without querying.
		if (StringUtils.isNotEmpty(accountId)) {
			ImSigEntity sigEntity = sigRepository.findByAccountId(accountId);
			if (null != sigEntity)
				return sigEntity;
		}
		return null;
	}

	@Override
	public void deletTempSignInfo(String id) {
		sigRepository.deleteById(id);
	}

	@Override
	public void deleteInBatch(List<ImSigEntity> imSigEntities) {

		sigRepository.deleteInBatch(imSigEntities);

	}

	@Override
	public List<ImSigEntity> findAllSignByAccountIds(List<String> accountIds) {

		return sigRepository.findAllSignByAccountIds(accountIds);
	}

	/**
	 * 使用分布式锁保存签名信息
	 *
	 * @param sigEntity
	 */
	@Override
	public void saveSigInfo(ImSigEntity sigEntity) {

		RLock lock = null;
		try {
			// One key per account: while another thread or instance saves a sig for the same
			// account, or once the account has one, this save is skipped.
			String key = "im_create_sign:accountId:" + sigEntity.getAccountId();
			lock = redissonClient.getLock(key);
			// A wait time of 0 makes the call skip at once when another holder has the lock. The
			// 5-second lease lets Redisson release the lock on its own. When the lock is not
			// obtained, || short-circuits and the existence query does not run.
			if (!lock.tryLock(0, 5, TimeUnit.SECONDS) || sigRepository.findByAccountId(sigEntity.getAccountId()) != null) {
				log.info("sig已存在，跳过保存，accountId={}", sigEntity.getAccountId());
			} else {
				sigRepository.saveAndFlush(sigEntity);
			}

		} catch (Exception e) {
			// Exceptions, including a failed save, are logged and not rethrown, so the caller
			// cannot tell whether the record was stored.
			log.error("保存签名出现异常:{}", e);
		} finally {
			log.info("查询或新增签名信息执行完毕!");
			try {
				unRedisLock(lock);
			} catch (Exception e) {
				log.info("释放锁失败 {}", e);
			}
		}
		log.info("保存签名信息完成:{}", sigEntity);
	}

	/**
	 * 释放redis的分布式锁
	 */
	private void unRedisLock(RLock lock) {
		if (lock != null) {
			// The lock is not held here if tryLock failed or the 5-second lease ran out first.
			// Redisson's unlock would then throw, so the method only warns.
			if (!lock.isHeldByCurrentThread()) {
				log.warn("redis超时自动释放锁!");
				return;
			}
			log.info("逻辑执行完成主动释放锁：{}", lock.getName());
			lock.unlock();
		} else {
			log.info("lock对象为空!");
		}
	}

}
