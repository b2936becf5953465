/*
 * Holds an Sms together with a changeable enabled flag.
 */
package logic;

final class SmsEntry
{
  final Sms sms;
  boolean enabled;

  SmsEntry(Sms paramSms, boolean paramBoolean)
  {
    sms = paramSms;
    enabled = paramBoolean;
  }
}
