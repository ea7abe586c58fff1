/*
 * Declares an empty final class with no members or state.
 */
package cn.obvonex.fabric.inspection;

public final class JennyFabricInspectionApp_ComponentTreeDeps {
}
