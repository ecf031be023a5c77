/*
 * Applies a symmetric byte cipher whose state carries across calls: the key bytes seed a
 * java.util.Random, and each output byte is the XOR of the chained state, a key byte, the input
 * byte and the next random byte. The chained state always ends up as the ciphertext byte rotated
 * left one bit, so encrypting and decrypting stay in step only if both sides start from reset and
 * process the same bytes in the same order.
 */
package co.uk.synedex.android.phonetrack;

import java.util.Random;

public class Encryption
{
    Random _random;
    int _keyLen;
    byte[] _key;
    int _pos;
    byte _encoder;

    Encryption(String keyString)
    {
        _keyLen = 0;
        _key = null;
        _pos = 0;
        _encoder = 0;

        // Characters map to 0-9 for digits, 10-35 for 'A'-'Z' and 36-61 for 'a'-'z', with anything
        // else giving 0; for example "b" gives 1 + 10 + 26 = 37.
        _key = new byte[_keyLen = keyString.length()];

        for (int ii = 0; ii < _keyLen; ii++)
        {
            int index = keyString.charAt(ii);

            if (index >= '0' && index <= '9')
                _key[ii] = (byte)(index - '0');
            else if (index >= 'A' && index <= 'Z')
                _key[ii] = (byte)(index - 'A' + 10);
            else if (index >= 'a' && index <= 'z')
                _key[ii] = (byte)(index - 'a' + 10 + 26);
            else
                _key[ii] = 0;
        }

        reset();
    }

    Encryption(byte[] keyData)
    {
        _keyLen = 0;
        _key = null;
        _pos = 0;
        _encoder = 0;

        _key = new byte[_keyLen = keyData.length];

        for (int ii = 0; ii < _keyLen; ii++)
        {
            _key[ii] = keyData[ii];
        }

        reset();
    }

    public void reset()
    {
        _encoder = 0;
        _pos = 0;

        long value = 0;

        for (int ii = 0; ii < _keyLen; ii++)
        {
            // Key bytes are combined as base-256 digits into a long, so key "12" (bytes 1, 2)
            // seeds 258; with more than eight bytes the earlier ones shift out, and negative bytes
            // from the byte[] constructor subtract.
            value = (value * 256) + (long)_key[ii];
        }

        _random = new Random(value);
    }

    public byte[] encrypt(byte[] buffer, boolean decrypt)
    {
        byte[] encrypted_buffer = new byte[buffer.length];

        for (int ii = 0; ii < buffer.length; ii++)
        {
            // An empty key makes this modulo throw ArithmeticException.
            _encoder ^= _key[_pos % _keyLen];

            _encoder ^= buffer[ii];
            _encoder ^= _random.nextInt(256);

            encrypted_buffer[ii] = _encoder;

            // When decrypting, the incoming ciphertext replaces the state so the chain matches the
            // one the encrypting side built from its output.
            if (decrypt)
                _encoder = buffer[ii];

            // Rotates the state left one bit, so 0x81 becomes 0x03.
            _encoder = (byte)(((_encoder & 0x7F) << 1) | ((_encoder & 0x80) != 0 ? 1 : 0));

            _pos += 1;
        }

        return(encrypted_buffer);
    }
}
