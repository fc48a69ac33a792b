/*
 * Unchecked exception type that adds nothing to RuntimeException.
 */
package com.talranex.common.tools;

public class KopaExitException extends RuntimeException{

}
