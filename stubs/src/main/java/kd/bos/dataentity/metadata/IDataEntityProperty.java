// Stand-in for the platform's interface: one field of a data package's type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
