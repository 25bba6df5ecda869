/*
 * Replaces an entry collection of a DynamicObject with new rows built from a DTO list. A
 * caller-supplied mapper copies each DTO into a fresh empty entry row.
 */
package kd.odc.tf.business.infra.util;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description: 单据构建工具类
 **/
public class BillBuildUtils {

    /**
     * 构建分录
     *
     * @param serviceHelper  serviceHelper
     * @param dynamicObject  原单据
     * @param entryFieldName 分录字段名称
     * @param dtoList        分录内容
     * @param mapper         映射函数
     * @param <T>            结构类型
     */
    public static <T> void buildEntryEntity(HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject, String entryFieldName,
                                            List<T> dtoList, BiConsumer<T, DynamicObject> mapper) {
        // A null or empty list returns without touching the existing entries, so this cannot be
        // used to clear them.
        if (dtoList == null || dtoList.isEmpty()) {
            return;
        }

        // A new empty collection replaces the old one, so existing rows are discarded, not merged;
        // null DTOs are skipped.
        DynamicObjectCollection newEntryColl = serviceHelper.generateEmptyEntryCollection(dynamicObject, entryFieldName);
        dtoList.stream().filter(Objects::nonNull).forEach(dto -> {
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(entryFieldName);
            mapper.accept(dto, newEntryDy);
            newEntryColl.add(newEntryDy);
        });

        dynamicObject.set(entryFieldName, newEntryColl);
    }
}
