// Stand-in for the host platform's form show type (kd.bos.form.ShowType); not the real platform.
package kd.bos.form;

public enum ShowType { MainNewTabPage, Modal }
