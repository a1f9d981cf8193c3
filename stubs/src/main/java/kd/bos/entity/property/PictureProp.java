// Stand-in for the host platform's field type PictureProp (kd.bos API); not the real platform.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
