// Stand-in for the platform's interface: the type of a data package.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
