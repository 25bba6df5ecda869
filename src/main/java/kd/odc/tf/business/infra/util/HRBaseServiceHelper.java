/*
 * Wraps the platform's data services around one entity name, which each instance holds, so callers
 * can build empty data packages and can load, query, count, save and delete records without
 * passing the name every time. Most public methods read the name through getEntityName and forward
 * to BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper or DeleteServiceHelper. The
 * private load and delete overloads add the fixed "id" selection or the metadata lookup those
 * calls need. Overloads that take their own entityName argument ignore the held one. Nothing in
 * the class reassigns its fields after construction, so one instance can serve any number of
 * calls.
 */
package kd.odc.tf.business.infra.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Description: 处理实体相关的操作，不适合此方法的可通过 {{@link #getEntityName()} 获取实例名称进行后续操作，
 * <p>
 */
public class HRBaseServiceHelper {

    /**
     * Logger named after the entity, so its output can be filtered per entity; the constructor
     * fixes it once.
     */
    private final Log logger;

    /**
     * Entity number used by every method that does not take an explicit entityName; it is set only
     * in the constructor.
     */
    private String entityName;

    /**
     * Static factory equal to calling the constructor; each call returns a new instance.
     */
    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
        // A blank name falls back to the class logger, because "HRBaseServiceHelper#" with nothing
        // after it would not identify anything; for example "hrpi_person" gives the logger
        // "HRBaseServiceHelper#hrpi_person".
        this.logger = StringUtils.isBlank(entityName) ?
                LogFactory.getLog(HRBaseServiceHelper.class) : LogFactory.getLog("HRBaseServiceHelper#".concat(entityName));
    }

    public String getEntityName() {
        return this.entityName;
    }

    /**
     * 生成一个空的分录DynamicObject
     *
     * @param entryEntity 分录名称
     * @return Dy
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return generateEmptyEntryDynamicObject(getEntityName(), entryEntity);
    }

    /**
     * 生成一个空的分录DynamicObject
     *
     * @param entityName  实体名称
     * @param entryEntity 分录名称
     * @return Dy
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {

        // 获取实体元数据
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        // 在实体主元数据获取分录实体
        EntityType type = mainType.getAllEntities().get(entryEntity);
        // 创建一行空的数据包
        return (DynamicObject) type.createInstance();
    }

    /**
     * The cast needs dy to belong to a main entity type, otherwise it throws ClassCastException;
     * the entry type comes from that entity's metadata, not from any collection already on dy.
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
        // 实体主元数据
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        // 在实体主元数据获取分录实体
        EntityType type = mainType.getAllEntities().get(entryEntity);
        // 用数据包类型和实体主键下面的分录实体创建一个空的数据包集合
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
        // Replaces whatever rows dy held under entryEntity with the new empty collection, so
        // existing entry rows are dropped from the package and the caller fills the returned
        // collection in place.
        dy.set(entryEntity, dyColl);
        return dyColl;
    }


    /**
     * Unlike generateEmptyEntryCollection, this takes the row type from the entry collection
     * already present on dynObj, so it needs no metadata lookup and does not require a main entity
     * type, but it does require the entry to exist on the object.
     */
    public Pair<DynamicObjectCollection, DynamicObjectType> genEmptyEntryColl(DynamicObject dynObj, String entryName){
        DynamicObjectCollection dyCollPre = dynObj.getDynamicObjectCollection(entryName);
        DynamicObjectType dataEntityType = dyCollPre.getDynamicObjectType();
        // 用传入单据参数的分录类型创建一个空集合
        DynamicObjectCollection dyCollNew = new DynamicObjectCollection(dataEntityType,  dynObj);
        // Swaps in the empty collection; any old rows are detached from dynObj from this point on.
        dynObj.set(entryName, dyCollNew);
        // Reads the collection back from dynObj and returns it with its row type, so callers can
        // create new rows of the right type and add them to the collection that dynObj now holds.
        return Pair.of(dynObj.getDynamicObjectCollection(entryName), dataEntityType);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(getEntityName());
    }


    /**
     * 创建空的实体数据包
     *
     * @param entityName 实体名称
     * @return 实体数据包
     */
    public DynamicObject generateEmptyDynamicObject(String entityName) {

        // The new package belongs to the named entity and has not been saved; it gets a stored
        // primary key only after saveOne, save or update.
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }


    /**
     * 更新数据操作表
     *
     * @param dobj dobj数据包
     * @return 保存后的主键
     */
    public Object updateOne(DynamicObject dobj) {
        // Wraps the single package in an array because the save service works on arrays; the
        // returned keys are in the same positions, so pks[0] is the key of dobj.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return pks[0];
    }

    /**
     * 更新多个数据包
     *
     * @param dobjs 数据包数组
     * @return 保存后的主键数组
     */
    public Object[] update(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }


    /**
     * 查询单条详细信息
     *
     * @param pk pk
     * @return DynamicObject
     */
    public DynamicObject queryOne(Object pk) {
        // Loads the full package of the held entity by primary key, with all fields rather than a
        // chosen subset.
        return BusinessDataServiceHelper.loadSingle(pk, getEntityName());
    }

    /**
     * 查询单条详细信息
     *
     * @param selectProperties 返回字段
     * @param pk               主键
     * @return 单个数据包
     */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        // Turns the primary key into an "id =" filter so that only the listed properties are
        // loaded, unlike queryOne(Object).
        QFilter filter = new QFilter("id", "=", pk);
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    /**
     * 查询单条详细信息
     *
     * @param selectProperties 返回字段
     * @param filter           过滤器，如note != ""
     * @return DynamicObject
     */
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }


    /**
     * 按过滤条件查询单条数据（只取id字段）
     *
     * @param filters 数据包过滤条件
     * @return 数据包DynamicObject
     */
    public DynamicObject queryOne(QFilter[] filters) {
        // Loads only the "id" field through the private load, so the package returned carries
        // little more than its key; when several rows match, the first in load order is returned,
        // and null when none match.
        DynamicObject[] dobjs = this.load(getEntityName(), filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

    /**
     * 查询单条详细信息
     *
     * @param selectProperties 返回字段：型如‘poststdid,org.id as org’
     * @param filters          过滤器，如note != ""
     * @return DynamicObject
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        // Several matches are possible; only the first is kept and the rest are discarded, and an
        // empty result gives null rather than an exception.
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }


    /**
     * Same as the two-argument form, but the order string decides which match comes first, for
     * example "createtime desc" returns the newest row.
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, order);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }


    /**
     * 查询原生数据集合类
     *
     * @param selectFields 选择列
     * @param filters      查询条件
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        // Goes through QueryServiceHelper rather than BusinessDataServiceHelper, so the result is
        // a collection of query rows with the selected fields, not full data packages.
        return QueryServiceHelper.query(getEntityName(), selectFields, filters);
    }

    /**
     * 查询原生DynamicObject[]
     *
     * @param selectFields 返回字段
     * @param filters      数据包过滤条件
     * @return DynamicObject[]
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {

        // Copies the collection into an array of the same size, keeping the row order of the
        // query.
        DynamicObjectCollection dyColl = queryOriginalCollection(selectFields, filters);
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        for (int i = 0; i < dys.length; i++) {
            dys[i] = dyColl.get(i);
        }
        return dys;
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param filters      数据包过滤条件
     * @return DynamicObject[] 一条或多条数据
     */
    public DynamicObject[] query(QFilter[] filters) {
        // Only the "id" field is loaded; callers that need other fields must use an overload that
        // takes selectProperties.
        return this.load(getEntityName(), filters);
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param selectProperties 选择的字段
     * @param filters          数据包过滤条件
     * @return DynamicObject[] 一条或多条数据
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // Loads the listed properties of every matching package, with no order and no limit.
        return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param filters      数据包过滤条件
     * @param orderBys 排序字段 like 'create_time desc'
     * @return DynamicObject[] 一条或多条数据
     */
    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        // The id-only load with an order, so the array gives the matching keys in that order.
        return load(getEntityName(), filters, orderBys);
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param selectProperties 选择的字段
     * @param filters          数据包过滤条件
     * @param orderBys 排序字段 like 'create_time desc'
     * @return DynamicObject[] 一条或多条数据
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return load(getEntityName(), selectProperties, filters, orderBys);
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param selectProperties 选择的字段
     * @param filters          数据包过滤条件
     * @param orderby   排序字段 like 'create_time desc'
     * @param top      只取前面多少条
     * @return DynamicObject[] 一条或多条数据
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        // The top value goes straight to BusinessDataServiceHelper with the order, so together
        // they pick, for example, the 10 newest rows when given "createtime desc" and 10.
        return load(getEntityName(), selectProperties, filters, orderby, top);
    }


    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param selectProperties 选择的字段
     * @param filters          数据包过滤条件
     * @param orderBy   排序字段 like 'create_time desc'
     * @param pageIndex        页数
     * @param pageSize         每页记录数
     * @return DynamicObject[] 一条或多条数据
     */
    public DynamicObject[] queryByPage(
            String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {

        // pageIndex and pageSize are passed on unchanged, so their base and the way they map to
        // row offsets are whatever the platform load uses.
        return BusinessDataServiceHelper.load(
                getEntityName(),
                selectProperties,
                filters,
                orderBy,
                pageIndex,
                pageSize
        );
    }

    /**
     * 判断当前实体 主键是否存在
     *
     * @param pk 主键
     */
    public boolean isExists(Object pk) {
        // Checks by primary key against the held entity without loading the package.
        return QueryServiceHelper.exists(getEntityName(), pk);
    }

    /**
     * 判断当前实体 过滤条件是否存在
     *
     * @param filter 过滤条件
     */
    public boolean isExists(QFilter filter) {
        // Wraps the single filter in an array and uses the multi-filter check.
        return isExists(new QFilter[]{filter});
    }

    /**
     * 判断当前实体 多个过滤条件是否存在
     *
     * @param filters 过滤条件
     */
    public boolean isExists(QFilter[] filters) {
        // True when at least one row of the held entity matches all filters.
        return QueryServiceHelper.exists(getEntityName(), filters);
    }

    /**
     * 根据数据包物理删除主键为参数中的一条数据的实体库表记录
     *
     * @param pk 数据包pk
     */
    public void deleteOne(Object pk) {
        // Deletes one record by key through the private delete, which looks up the entity metadata
        // first.
        this.delete(getEntityName(), pk);
    }

    /**
     * 根据数据包物理删除主键为参数中pk组成的数组
     *
     * @param pks pk数组
     */
    public void delete(Object[] pks) {
        this.delete(getEntityName(), pks);
    }

    /**
     * 根据数据包物理删除符合过滤条件的实体库表记录
     *
     * @param filters 过滤条件
     */
    public int deleteByFilter(QFilter[] filters) {
        // Returns the int reported by DeleteServiceHelper for the filter-based delete of the held
        // entity.
        return this.delete(getEntityName(), filters);
    }

    /**
     * 保存单条数据
     *
     * @param dobj 待保存的数据
     * @return Object
     */
    public Object saveOne(DynamicObject dobj) {
        // Same behaviour as updateOne: the package is saved and the key at index 0 of the returned
        // array is its stored key.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return pks[0];
    }

    /**
     * 保存多条数据
     *
     * @param dobjs 待保存的数据
     * @return Object[]
     */
    public Object[] save(DynamicObject[] dobjs) {
        // Returns the keys in the same order as dobjs.
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 保存多条数据
     *
     * @param dobjColl 待保存的数据包集合
     * @return Object[]
     */
    public Object[] save(DynamicObjectCollection dobjColl) {

        // Stays null when the collection is null or empty, so callers must check for null instead
        // of an empty array.
        Object[] result = null;
        if (dobjColl != null) {
            int size = dobjColl.size();
            if (size > 0) {
                DynamicObject[] dobjs = new DynamicObject[size];
                for (int i = 0; i < size; i++) {
                    // Copies the rows into an array because SaveServiceHelper.save works on
                    // DynamicObject arrays; with 3 rows, the returned array holds 3 keys in the
                    // same order.
                    dobjs[i] = dobjColl.get(i);
                }
                result = SaveServiceHelper.save(dobjs);
            }
        }
        return result;
    }


    /**
     * 统计符合条件的数据数量
     *
     * @param entityName 实体名称
     * @param filters    筛选条件
     * @return int
     */
    public int count(String entityName, QFilter[] filters) {
        // Uses the entityName argument, not the held name, so counting works on any entity.
        ORM orm = ORM.create();
        // The first argument is only a label for the query, built from the entity name; the count
        // itself comes from entityName and filters.
        return orm.count("QueryServiceHelper." + entityName, entityName, filters);
    }


    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param entityName 库表名称
     * @param filters    过滤条件
     * @return DynamicObject[] 一条或多条数据包
     */
    private DynamicObject[] load(String entityName, QFilter[] filters) {

        // Always selects only "id"; this is the reason query(QFilter[]) and queryOne(QFilter[])
        // return packages that hold just the key.
        return BusinessDataServiceHelper.load(
                entityName,
                "id",
                filters
        );
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param entityName 库表名称
     * @param filters    过滤条件
     * @param orderBys 排序字段
     * @return DynamicObject[] 一条或多条数据包
     */
    private DynamicObject[] load(String entityName, QFilter[] filters, String orderBys) {

        // As the id-only load above, with the order string passed on so the keys come back sorted.
        return BusinessDataServiceHelper.load(
                entityName,
                "id",
                filters,
                orderBys
        );
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param entityName   库表名称
     * @param selectProperties 选择的字段
     * @param filters      过滤条件
     * @param orderBys 排序字段
     * @return DynamicObject[] 一条或多条数据包
     */
    private DynamicObject[] load(
            String entityName, String selectProperties, QFilter[] filters,
            String orderBys) {

        return BusinessDataServiceHelper.load(
                entityName,
                selectProperties,
                filters,
                orderBys
        );
    }

    /**
     * 按数据包过滤条件查询数据包库表
     *
     * @param entityName   库表名称
     * @param selectProperties 选择的字段
     * @param filters      过滤条件
     * @param orderby   排序字段
     * @param top      只取前面多少条
     * @return DynamicObject[] 一条或多条数据包
     */
    private DynamicObject[] load(
            String entityName, String selectProperties, QFilter[] filters,
            String orderby, int top) {

        // Passes top after the order, so the limit applies to the sorted result.
        return BusinessDataServiceHelper.load(
                entityName,
                selectProperties,
                filters,
                orderby,
                top
        );
    }

    /**
     * 根据主键删除一条实体库表记录
     *
     * @param entityName 实体名称
     * @param pk         数据包pk
     */
    private void delete(String entityName, Object pk) {
        // Wraps the single key because the delete service takes a key array.
        Object[] pks = {pk};
        // The delete service works on entity metadata rather than a name, so the type is taken
        // from the metadata cache first.
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据主键数组删除实体库表记录
     *
     * @param entityName 实体名称
     * @param pks        数据包pk
     */
    private void delete(String entityName, Object[] pks) {
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据过滤条件删除实体库表记录
     *
     * @param entityName 实体名称
     * @param filters    筛选条件
     * @return 删除结果
     */
    private int delete(String entityName, QFilter[] filters) {
        // Unlike the key-based deletes, this passes the name directly and returns the service's
        // result.
        return DeleteServiceHelper.delete(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(getEntityName(), filters);
    }

    /**
     * Loads in two steps: first the ids of all matching rows through a DataSet, then the full
     * packages for those ids with the metadata type, so the result holds every field, unlike the
     * id-only load.
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        List<Object> listIds = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // The first argument is only a label for the query; with a null order the ids come back in
        // no set order.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "BusinessDataServiceHelper.LoadFromCache",
                entityName,
                "id",
                filters,
                null
        )) {
            // Column 0 is "id", the only selected field, so every row adds one primary key.
            ds.forEach((row) -> {
                listIds.add(row.get(0));
            });
        }

        // Loads the full packages for the collected ids; when no row matched, an empty key array
        // is passed.
        return BusinessDataServiceHelper.load(listIds.toArray(new Object[0]), type);
    }

    public DynamicObject loadSingle(Object pk) {
        return loadSingle(getEntityName(), pk);
    }

    public DynamicObject loadSingle(String entityName, Object pk) {
        // Uses the cached entity metadata type rather than the name; otherwise it is the same as
        // queryOne(Object).
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

}
