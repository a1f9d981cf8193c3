// Stand-in for the host platform's message box answer (kd.bos.form.MessageBoxResult); not the real platform.
package kd.bos.form;

public enum MessageBoxResult { Yes, No, Cancel }
