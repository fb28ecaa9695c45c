/*
 * Pure static rules for shop identity: matching verified against received data, cleaning up a
 * display name, picking the title and avatar initial, and deciding when a profile refresh is due.
 * An empty string from `name` means the name was rejected.
 */
package com.zenrotro.phonelink;

final class ShopProfilePolicy {
 static boolean matches(String verifiedUserId, String verifiedDisplayName, String receivedUserId,
  String receivedDisplayName) {
  // Both the id and the name must be non-null, non-empty and exactly equal.
  return verifiedUserId != null && !verifiedUserId.isEmpty() && verifiedUserId.equals(receivedUserId)
   && verifiedDisplayName != null && !verifiedDisplayName.isEmpty() && verifiedDisplayName.equals(receivedDisplayName);
 }

 static String name(String raw) {
  if (raw == null) return "";
  String shopName = raw.trim();
  // The 60 limit counts code points, so a surrogate pair counts as one.
  if (shopName.isEmpty() || shopName.codePointCount(0, shopName.length()) > 60) return "";
  for (int index = 0; index < shopName.length(); index++) {
   char candidate = shopName.charAt(index);
   // Control characters and the Unicode bidi embedding, override and isolate controls are
   // rejected, since they can reorder the displayed text.
   if (Character.isISOControl(candidate) || candidate >= 0x202A && candidate <= 0x202E
     || candidate >= 0x2066 && candidate <= 0x2069) return "";
  }
  return shopName;
 }

 static String title(String account, String displayName) {
  return account == null || account.isEmpty() ? "尚未登录店铺" : name(displayName).isEmpty() ? "店铺已登录" : name(displayName);
 }

 static String initial(String displayName) {
  String shopName = name(displayName);
  // `codePointAt` keeps a surrogate pair whole, so an emoji initial is not split.
  return shopName.isEmpty() ? "鱼" : new String(Character.toChars(shopName.codePointAt(0)));
 }

 static boolean due(long nowEpochSecond, long lastSuccessfulEpochSecond) {
  // A refresh is due when there has never been a success, when the stored time is more than 60 s
  // in the future, or when 86400 s have passed; for example, now 100000 and last 13600 is due.
  return lastSuccessfulEpochSecond <= 0 || lastSuccessfulEpochSecond > nowEpochSecond + 60
   || nowEpochSecond - lastSuccessfulEpochSecond >= 24L * 60L * 60L;
 }
}
