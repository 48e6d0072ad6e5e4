/*
 * Holds one key container record: a 64-byte name buffer that the constructor fills with zeros,
 * plus file IDs and key lengths for a sign key pair and an exchange key pair.
 */
package com.seltarix.base;

public class Container {
	public byte[] ContainerName;
	public byte SignPublicKeyFileID;
	public byte SignPrivateKeyFileID;
	public byte SignCertificateFileID;
	public short SignKeyLen;
	public byte ExchangePublicKeyFileID;
	public byte ExchangePrivateKeyFileID;
	public byte ExchangeCertificateFileID;
	public short ExchangeKeyLen;
	public byte WinLogonIndex;
	public byte devIndex = 0;

	public Container() {
		ContainerName = new byte[AppDataConstant.CONTAINER_NAME_LEN];

		for (int i = 0; i < AppDataConstant.CONTAINER_NAME_LEN; i++) {
			ContainerName[i] = 0;
		}
	}
}
