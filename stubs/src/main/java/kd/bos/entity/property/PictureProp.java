// Stand-in for the platform's class: a picture field (its value is the picture's path).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PictureProp extends DynamicProperty {

    public PictureProp(String name) {
        super(name, "picture", null);
    }
}
