// Stand-in for the host platform's field type GeoPointProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class GeoPointProp extends FieldProp {
}
