// Stand-in for the host platform's confirm box kinds (kd.bos.form.ConfirmTypes); not the real platform.
package kd.bos.form;

public enum ConfirmTypes { Default }
