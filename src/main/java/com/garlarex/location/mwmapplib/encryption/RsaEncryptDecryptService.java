/*
 * Encrypts strings with a fixed RSA public key and decrypts them with a fixed private key,
 * rebuilding each key from the static values through KeyFactory on every call. Encryption takes
 * the platform default charset bytes, applies PKCS#1 v1.5 padding and returns uppercase hex.
 * Decryption parses that hex back to bytes, decrypts them and decodes the result with the default
 * charset. Checked crypto exceptions pass straight to the caller.
 */
package com.garlarex.location.mwmapplib.encryption;

import com.garlarex.location.mwmapplib.util.Logger;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptDecryptService {
	private static BigInteger MODULUS = new BigInteger(
			"18149169037190769708966325733842758853836470735032975072196565844395680707914452250691807829165722240657235312378749913042581426765308962006566090637441387171291502835855202878109292108310335663944874974951590071128655359320370153741187529135801276873422227020139424094571053523080622901822065602893641831659829286411727161794375361691180343340940718014324499791850953606435446024577343187011423341468279469755462724483192198177145465615654900113405247098982357883075880230167077140209345595018318314533173516857971019205793263526148850523603440831195344751503841901178864679126150282997805508019142784245083613041699");
	private static BigInteger PUBLIC_EXPONENT = new BigInteger("65537");
	
	private static BigInteger PRIVATE_MODULUS = new BigInteger("17458024662250416982886506418859079329039153945611896115131232448065755957655135944086541497788100304754267507822706433825840323357458265053394150219851266280048133949561144531459532273268012948822395751050838610326772988938040004130099196616280857208339272446558295667966924316047138678716165966097654799824835147966932085376423597994784124948389659733462071862829509331878470569167716598069267090359623766077684632132540365380905943841738847191946242213422526513247384493880152240562881034640393702578647243418891905536246956728530864551539044364200739522940415157530542907639971232165986236779686704049871016321407");
	private static String PRIVATE_EXPONENT = "RSA_PRIVATE_EXPONENT_PLACEHOLDER";
	
	private static final String TAG = "RSAEncryptDecryptService";
	
	public static String encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		// With PKCS#1 v1.5 padding, one doFinal accepts at most the key size in bytes minus 11.
		// Longer input throws IllegalBlockSizeException, since no chunking is done.
		Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
		byte[] encryptedData = cipher.doFinal(data.getBytes());
		return toHex(encryptedData);
	}
	
	
	private static String toHex(byte[] data){
		String datas="";

		for(int i=0;i<data.length;i++){
			// Adding 256 and taking the remainder maps a signed byte to 0 to 255; for example, -1
			// becomes 255 and 5 stays 5.
			int value=(data[i]+256)%256;
			// Values below 16 get a leading zero so every byte is exactly two hex digits (10
			// becomes "0A"), which keeps hexToBytes aligned.
			if(value<16 ){
				datas= datas.concat("0"+Integer.toHexString(value).toUpperCase());
			}
			else{
				datas= datas.concat(Integer.toHexString(value).toUpperCase());
			}
		}
		return datas;
	}
	
	
	private static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException{
		Logger.info("{} Acquiring public Key", RsaEncryptDecryptService.TAG);
		RSAPublicKeySpec keySpec=new RSAPublicKeySpec(MODULUS, PUBLIC_EXPONENT);
		KeyFactory factory=KeyFactory.getInstance("RSA");
		PublicKey publicKey=factory.generatePublic(keySpec);
		return publicKey;
	}

	public static String decrypt(String encryptedData ) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey() );
		byte[] datas=cipher.doFinal(hexToBytes(encryptedData));
		
		// Decoded with the platform default charset, which matches getBytes in encrypt only when
		// both sides run with the same default.
		return	new String(datas);
	
	}
	
	
	private static PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException{
		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(PRIVATE_MODULUS, new BigInteger(PRIVATE_EXPONENT));
		KeyFactory factory=KeyFactory.getInstance("RSA");
		PrivateKey privateKey = factory.generatePrivate(keySpec);
		return privateKey;
	}
	
	private static byte[] hexToBytes(String data){
		// The output length is half the input length, rounded down. Each step parses two
		// characters as one base-16 byte: "0AFF" gives {10, -1}, because the cast keeps the low 8
		// bits. A trailing odd character is ignored, and non-hex characters make parseInt throw.
		byte[] datas=new byte[data.length()/2];
		int j=0;
		for(int i=0;i<data.length();i++){
			if(data.length()>=i+2){
				datas[j++] = (byte) Integer.parseInt(data.substring(i, i+2), 16);
				i++;
			}else{
				break;
			}
		}
		return datas;
	}
}
