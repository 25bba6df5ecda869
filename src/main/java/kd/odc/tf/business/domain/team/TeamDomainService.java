/*
 * Creates, updates and reads teams as a service bound to the tf_team entity. addTeam checks the
 * required keys, fills identity and audit fields, and copies the remaining keys through setTeam.
 * updateTeamById uses the same setTeam to convert request keys and parse dates. queryTeamByPage
 * counts matches first and reads one page only when any exist.
 */
package kd.odc.tf.business.domain.team;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.odc.tf.business.infra.util.HRBaseServiceHelper;
import kd.odc.tf.business.infra.util.HRDateTimeUtils;
import kd.odc.tf.business.infra.util.HRStringUtils;
import kd.odc.tf.business.infra.util.PageUtils;
import kd.odc.tf.business.infra.util.UniqueIdUtil;
import kd.odc.tf.common.entity.QueryObject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TeamDomainService extends HRBaseServiceHelper {

	private static final Log log = LogFactory.getLog(TeamDomainService.class);

	private static final String ENTITY_NAME = "tf_team";

	public TeamDomainService() {
		super(ENTITY_NAME);
	}

	public Long addTeam(Map<String, Object> params) {
		validate(params);
		long currUserId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		// When startDate is absent, the fallback is today's date at local midnight.
		Date composeDate = params.get("startDate") == null ? LocalDate.now().toDate() : DateTime.parse((String) params.get("startDate")).toDate();
		DynamicObject dynamicObject = generateEmptyDynamicObject();
		long id = ID.genLongId();
		dynamicObject.set("status", "C");
		dynamicObject.set("id",id );
		dynamicObject.set("enable", "1");
		String number = UniqueIdUtil.generateGlobalUniqueId();
		dynamicObject.set("number", number);
		dynamicObject.set("isleaf", "0");
		dynamicObject.set("longnumber", number);
		dynamicObject.set("createtime", now);
		dynamicObject.set("creator", currUserId);
		setTeam(dynamicObject, params);
		// setTeam leaves start_date unset when startDate is missing or fails yyyy-MM-dd parsing,
		// and then composeDate fills it.
		if (dynamicObject.get("start_date") == null) {
			dynamicObject.set("start_date", composeDate);
		}
		try {
			this.save(new DynamicObject[] {dynamicObject});
		} catch (Exception e) {
			log.warn("TeamDomainService#save by params is error, params {} ", params, e);
			throw new KDBizException(ResManager.loadKDString("团队创建失败。",
					"TeamDomainService_2", "odc-tf-business", new Object[0]));
		}
		return id;
	}

	public void validate(Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			log.warn("TeamDomainService#save by params is empty");
			throw new KDBizException(ResManager.loadKDString("团队信息为空。",
					"TeamDomainService_0", "odc-tf-business", new Object[0]));
		}
		// Only non-null values are required; their content is not checked here.
		if( params.get("name") == null ||  params.get("target") == null   || params.get("minSize") == null ) {
			throw new KDBizException(ResManager.loadKDString("请检查必填字段。","TeamDomainService_7", "odc-tf-business", new Object[0]));
		}
	}

	public void updateTeamById(Map<String, Object> params, String id) {
		// 参数检查
		if (params == null || params.isEmpty()) {
			log.warn("TeamDomainService#updateTeamById by params is empty");
			throw new KDBizException(ResManager.loadKDString("团队信息修改失败, 请确认参数是否正常。",
					"TeamDomainService_5", "odc-tf-business", new Object[0]));
		}
		DynamicObject team = queryOne(id);
		if (team == null) {
			log.warn("TeamDomainService#updateTeamById by id is empty, id {} ", id);
			throw new KDBizException(ResManager.loadKDString("团队信息修改失败，团队不存在。",
					"TeamDomainService_6", "odc-tf-business", new Object[0]));
		}
		// Only keys present with non-blank values change, so nothing can be cleared through this
		// path.
		setTeam(team, params);
		try {
			this.update(new DynamicObject[] { team });
		} catch (Exception e) {
			log.warn("TeamDomainService#updateTeamById error ", e);
			throw new KDBizException(ResManager.loadKDString("团队信息修改失败。",
					"TeamDomainService_5", "odc-tf-business", new Object[0]));
		}
	}

	public DynamicObject queryTeamById(long id) {
		DynamicObject team = this.queryOne(id);
		if (team == null) {
			log.warn("TeamDomainService#queryTeamById by id is empty, id {} ", id);
			return null;
		}
		return team;
	}

	public Map<String, Object> queryTeamByPage(int pageNo, int pageSize, boolean withTotal, QFilter qFilter) {
		Map<String, Object> pageResultMap = new HashMap<>(10);
		// Counting first lets an empty result skip the data query and still return pagination
		// built from a total of 0.
		int total = this.count(ENTITY_NAME, new QFilter[]{qFilter});
		Map<String, Object> paginationMap = PageUtils.constructPageResult(pageNo, pageSize, withTotal, total);
		pageResultMap.put("pagination", paginationMap);
		if (total == 0) {
			pageResultMap.put("data", Lists.newArrayList());
			return pageResultMap;
		}
		// Offset is (pageNo - 1) * pageSize: pageNo 3 with pageSize 10 skips 20 rows and returns
		// up to 10, ordered by createtime.
		QueryObject queryObject = queryPage(pageSize, (pageNo - 1) * pageSize, qFilter);
		pageResultMap.put("data", queryObject.getRows());
		return pageResultMap;
	}

	private QueryObject queryPage(int limit, int offset, QFilter qFilter) {
		QueryObject queryObject = new QueryObject();
		// The rows are handed to QueryObject inside the block, because try-with-resources closes
		// the DataSet when the block ends.
		try (DataSet rows = ORM.create()
				.queryDataSet(this.getClass().getSimpleName() + "getTeamPage", ENTITY_NAME, "id,name,"
						+ "target,min_size,max_size,department,status", qFilter.toArray(), "createtime")) {
			DataSet limitDataSet = rows.limit(offset, limit);
			queryObject.setRows(limitDataSet, limit);
		}
		return queryObject;
	}

	private void setTeam(DynamicObject team, Map<String, Object> params) {
		// params entries are copied after these stamps and would override them if they carry the
		// same keys.
		team.set("modifier", RequestContext.get().getCurrUserId());
		team.set("modifytime", new Date());
		params.forEach((k, v) -> {
			// Blank keys or values are skipped, so an empty value never clears a stored field.
			if(HRStringUtils.isBlank(k) ||HRStringUtils.isBlank(v)){
				return;
			}
			if ("startDate".equals(k) || "endDate".equals(k)) {
				try {
					team.set(HRStringUtils.camelToUnderline(k), HRDateTimeUtils.parseDate(v.toString(), "yyyy-MM-dd"));
				} catch (ParseException e) {
					log.warn("TeamDomainService#save error ", e);
				}
			} else {
				team.set(HRStringUtils.camelToUnderline(k), v);
			}
		});
	}
}
