// Stand-in for the host platform's message box buttons (kd.bos.form.MessageBoxOptions); not the real platform.
package kd.bos.form;

public enum MessageBoxOptions { OKCancel }
