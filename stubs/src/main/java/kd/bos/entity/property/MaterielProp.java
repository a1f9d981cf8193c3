// Stand-in for the host platform's field type MaterielProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
