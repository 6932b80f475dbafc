/* Stand-in for the Umeng update agent's answer (stubs/android); the stand-in never has one. */
package com.umeng.update;

public class UpdateResponse {
}
