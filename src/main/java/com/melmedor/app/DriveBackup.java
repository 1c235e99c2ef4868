package com.melmedor.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Validated client for the backup file in Drive's app-data folder. Network calls are blocking. */
final class DriveBackup {
	private static final String ROOT = "https://www.googleapis.com";
	private static final String NAME = "do-the-best-v1.json";
	static final String SCOPE = ROOT + "/auth/drive.appdata";
	private final String token;
	private final Connections connections;
	interface Connections { HttpURLConnection open(URL url) throws IOException; }
	DriveBackup(String token) { this(token, url -> (HttpURLConnection)url.openConnection()); }
	DriveBackup(String token, Connections connections) { this.token = token; this.connections = connections; }
	private String request(String method,String path,String type,String body) throws Exception {
		HttpURLConnection c = connections.open(new URL(ROOT+path)); try {
			c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000);
			c.setRequestMethod(method); c.setRequestProperty("Authorization","Bearer "+token);
			if(body != null){ c.setDoOutput(true); c.setRequestProperty("Content-Type",type); byte[] b=body.getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length); try(OutputStream o=c.getOutputStream()) {o.write(b);} }
			int code=c.getResponseCode(); if(code==401||code==403) throw new IOException("Akses Drive ditolak. Periksa izin akun dan aktivasi Google Drive API."); if(code<200||code>=300) throw new IOException("Google Drive belum menyelesaikan permintaan (HTTP "+code+").");
			try(InputStream i=c.getInputStream(); ByteArrayOutputStream o=new ByteArrayOutputStream()){ byte[] b=new byte[8192]; for(int n; (n=i.read(b))!=-1; ){ if(o.size()+n>4_000_000) throw new IOException("Ukuran backup tidak valid."); o.write(b,0,n);} return o.toString("UTF-8"); }
		} finally { c.disconnect(); }
	}
	JSONObject latest() throws Exception {
		String q="trashed = false and name = '"+NAME+"'";
		String path="/drive/v3/files?spaces=appDataFolder&q="+URLEncoder.encode(q,"UTF-8")+"&orderBy=modifiedTime%20desc&pageSize=1&fields=nextPageToken,files(id,modifiedTime)";
		while(true) {
			JSONObject page=new JSONObject(request("GET",path,null,null));
			if(page.getJSONArray("files").length()>0) return page.getJSONArray("files").getJSONObject(0);
			if(!page.has("nextPageToken")) return null;
			path=path.split("&pageToken=",2)[0]+"&pageToken="+URLEncoder.encode(page.getString("nextPageToken"),"UTF-8");
		}
	}

	private static String fileId(JSONObject f) throws JSONException {
		String id=f.getString("id");
		if(!id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("ID backup tidak valid.");
		return id;
	}

	JSONObject save(String envelope) throws Exception {
		JSONObject existing=latest(); String response;
		if(existing==null){
			String boundary=UUID.randomUUID().toString();
			JSONObject meta=new JSONObject().put("name",NAME).put("parents",new JSONArray().put("appDataFolder"));
			String multipart="--"+boundary+"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"+meta+"\r\n--"+boundary+"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"+envelope+"\r\n--"+boundary+"--\r\n";
			response=request("POST","/upload/drive/v3/files?uploadType=multipart&fields=id,modifiedTime,md5Checksum","multipart/related; boundary="+boundary,multipart);
		}else response=request("PATCH","/upload/drive/v3/files/"+fileId(existing)+"?uploadType=media&fields=id,modifiedTime,md5Checksum","application/json",envelope);
		JSONObject result=new JSONObject(response);
		if(!digest("MD5",envelope).equalsIgnoreCase(result.getString("md5Checksum"))) throw new IOException("Isi backup belum terverifikasi oleh Drive.");
		return result;
	}

	String download(JSONObject file) throws Exception { return request("GET","/drive/v3/files/"+fileId(file)+"?alt=media",null,null); }

	static String digest(String algorithm,String text) throws Exception { byte[] h=MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)); StringBuilder s=new StringBuilder(); for(byte b:h) s.append(String.format(Locale.ROOT,"%02x",b)); return s.toString(); }
	static String pack(String account,JSONObject state,JSONObject prayer) throws Exception { String p=new JSONObject().put("account",account).put("state",state).put("prayer",prayer).toString(); return new JSONObject().put("version",1).put("payload",p).put("sha256",digest("SHA-256",p)).toString(); }
	static JSONObject unpack(String account,String envelope) throws Exception { JSONTokener tokener=new JSONTokener(envelope); JSONObject v=(JSONObject)tokener.nextValue(); if(tokener.nextClean()!='\u0000') throw new IOException("Isi tambahan setelah backup tidak valid."); String p=v.getString("payload"); if(v.getInt("version")!=1||!digest("SHA-256",p).equals(v.getString("sha256"))) throw new IOException("Versi atau integritas backup tidak valid."); JSONObject r=new JSONObject(p); if(!account.equals(r.getString("account"))) throw new IOException("Backup ini milik akun lain."); StateValidator.validate(r.getJSONObject("state").toString()); PrayerBackup.validate(r.getJSONObject("prayer")); return r; }
	static JSONObject merge(JSONObject local,JSONObject remote) throws Exception { List<String> lists=StateValidator.LISTS; boolean empty=local.optLong("goal")==0&&local.optLong("limit")==0; for(String key:lists){ JSONArray a=local.optJSONArray(key); empty=empty&&(a==null||a.length()==0); } if(empty) return StateValidator.validate(remote.toString()); for(String key:lists){ JSONArray add=remote.optJSONArray(key); if(add==null)continue; JSONArray dst=local.optJSONArray(key); if(dst==null){dst=new JSONArray(); local.put(key,dst);} Set<String> ids=new HashSet<>(); for(int i=0;i<dst.length();i++) ids.add(dst.getJSONObject(i).getString("id")); for(int i=0;i<add.length();i++){ JSONObject item=add.getJSONObject(i); if(ids.add(item.getString("id"))) dst.put(item);} } return StateValidator.validate(local.toString()); }
}
