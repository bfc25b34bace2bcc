/*
 * Stand-in for JDE's library (not available here): the context of one JDE session, made by the JDE
 * stand-in (jde.standin.JDEStandIn).
 */
package oracle.e1.bssvfoundation.base;

public interface IContext {

    int getSessionId();
}
