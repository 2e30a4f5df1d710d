/*
 * Declares the six operations of the SZR web service as an RMI Remote interface, so each method
 * throws RemoteException. The bean types of this package are their arguments and results.
 * SZRSoapBindingStub implements the interface by sending each call as a SOAP request over Axis.
 */
package at.gv.bmi.szr;

import at.gv.bmi.szr.key.KeyValueType;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The operations of the SZR web service.
 */
public interface SZR extends Remote {

	public String getVersion(String in) throws RemoteException;

	public String getBPK(PersonInfoType personInfo, String bereichsKennung) throws RemoteException;

	public IdentityLinkType getIdentityLink(PersonInfoType personInfo, KeyValueType[] keyValue) throws RemoteException;

	public String BPKzuBasiszahl(String bereich, String BPK, String[] basiszahl) throws RemoteException;

	public BasiszahlZuBPKReturnType basiszahlZuBPK(String basiszahl, String bereich, FremdBPKRequestType[] fremdBPKTargets) throws RemoteException;

	public FremdBPKType[] transformBPK(PersonInfoType personInfo, String inputBPK, String inputBereichsKennung, String begruendung, FremdBPKRequestType[] target) throws RemoteException;
}
