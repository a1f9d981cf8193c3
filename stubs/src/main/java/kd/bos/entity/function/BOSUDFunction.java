// Stand-in for the host platform's user-defined formula function (kd.bos.entity.function); not the real platform.
// A function callable in Excel-like formulas as NAME(args...), NAME = getName() (case ignored).
package kd.bos.entity.function;

public interface BOSUDFunction {
    String getName();

    Object call(Object... params);
}
