// Stand-in for the host platform's toolbar operation of a form (kd.bos.form.operate.FormOperate); not the real platform.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) { super(operateKey); }
}
