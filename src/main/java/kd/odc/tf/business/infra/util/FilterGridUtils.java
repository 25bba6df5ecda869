/*
 * Sets a FilterGrid's filter columns from the metadata of the entity behind a form.
 * setFilterControl resolves the form to its main entity type, builds column maps with
 * FormTreeBuilder, removes columns that cannot be filtered, and then sets the columns and the
 * entity number on the grid. A blank form id or an unresolvable entity leaves the grid with an
 * empty column list.
 */
package kd.odc.tf.business.infra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: FilterGrid工具类
 **/
public class FilterGridUtils {

    private static final Log LOG = LogFactory.getLog(FilterGridUtils.class);

    private FilterGridUtils() {
    }

    /**
     * 设置FilterGrid筛选列
     *
     * @param entityNumber
     * @param filterGrid
     */
    public static void setFilterControl(final String entityNumber, final FilterGrid filterGrid) {
        if (StringUtils.isBlank(entityNumber)) {
            filterGrid.setFilterColumns(new ArrayList<>());

            return;
        }

        final MainEntityType entityType = getEntityTypeByFormId(entityNumber);
        if (entityType == null) {
            filterGrid.setFilterColumns(new ArrayList<>());

            return;
        }

        final FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);

        final List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
        // 移除无效的字段：如图片类型字段
        removeInvalidFilterColumns(entityType, cols);

        filterGrid.setFilterColumns(cols);
        // The entity number set here is the entity type's name, which can differ from the form id
        // passed in.
        filterGrid.setEntityNumber(entityType.getName());
    }

    /**
     * 根据表单标识获取对应实体
     *
     * @param formId
     * @return
     */
    public static MainEntityType getEntityTypeByFormId(final String formId) {
        MainEntityType entityType = null;
        try {
            // The form and entity lookups are inside the try. A failure is logged and yields null,
            // which setFilterControl turns into an empty column list.
            final String realEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            entityType = EntityMetadataCache.getDataEntityType(realEntityId);

        } catch (final Exception e) {
            LOG.warn(String.format("查询不到表单%s对应的实体", formId), e);
        }

        return entityType;
    }

    private static void removeInvalidFilterColumns(final MainEntityType entityType,
                                                   final List<Map<String, Object>> cols) {
        final Map<String, IDataEntityProperty> fields = entityType.getAllFields();

        // Removes columns in place: null maps, maps without a fieldName, and picture fields. A
        // fieldName not found in getAllFields looks up as null, which is not a PictureProp, so
        // such columns are kept.
        cols.removeIf(
                col -> col == null
                        || col.get("fieldName") == null
                        || fields.get(col.get("fieldName")) instanceof PictureProp
        );
    }
}
