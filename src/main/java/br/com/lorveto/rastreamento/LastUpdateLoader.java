package br.com.lorveto.rastreamento;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import br.com.lorveto.rastreamento.data.RastreamentoContract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsula o processamento assincrono das rotinas de requisicao do servico web. E executado em
 * uma thread de background para evitar qualquer tipo de problema com a responsividade da interface.
 **/
class LastUpdateLoader extends AsyncTaskLoader<Cursor>
{
	/** Label identificador de eventos de log. */
	private static final String TAG = "TRACKAPP-" + LastUpdateLoader.class.getSimpleName();

	/**
	 * Construtor padrao.
	 * @param context Contexto para exibicao do carregador.
	 **/
	LastUpdateLoader(final Context context) { super(context); }

	/**
	 * Rotina de processamento assincrono. Descarrega do servidor as ultimas atualizacoes salvas
	 * nos dispositivos do cliente.
	 * @return Cursor para o banco de dados de armazenamento com a lista recuperada.
	 **/
	@Override
	public Cursor loadInBackground()
	{
		// Returns null on any non-200 response, empty body, JSON error or I/O error; only a
		// successful parse of a non-empty body yields a cursor.
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try
		{
			// Processa URL do servico.
			final Uri.Builder builder = Uri.parse("https://tracking.example/app/last_update").buildUpon()
				.appendQueryParameter("usr", MainActivity.USR).appendQueryParameter("app", MainActivity.APP);
			final Uri uri = builder.build();
			connection = (HttpURLConnection)new URL(uri.toString()).openConnection();
			// Read and connect timeouts are 10 s each, so a stalled server blocks this background
			// thread for up to about 20 s before returning null.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				final InputStream stream = connection.getInputStream();
				if (stream != null)
				{
					// Processa arquivo JSON recebido.
					final StringBuilder sb = new StringBuilder();
					String line = null;
					// InputStreamReader without a charset uses the platform default encoding.
					reader = new BufferedReader(new InputStreamReader(stream));
					while ((line = reader.readLine()) != null) sb.append(line);
					if (sb.length() != 0)
					{
						// Extrai os parametros chave do objeto JSON.
						final JSONArray json = new JSONArray(sb.toString());
						final Vector<ContentValues> last = new Vector<ContentValues>(json.length());
						for (int i = 0; i < json.length(); i++)
						{
							// Completa o objeto recebido com os dados armazenados.
							JSONObject fix = json.getJSONObject(i);
							ContentValues data = new ContentValues();
							// Every unguarded getter throws JSONException when its key is absent
							// or not coercible, discarding all records, including ones already
							// parsed.
							data.put("id", fix.getString("id"));
							data.put("descriptor", fix.getInt("descriptor"));
							data.put("device", fix.getLong("device"));
							data.put("control", fix.getString("control"));
							data.put("operation", fix.getString("operation"));
							data.put("utc", fix.getLong("utc"));
							data.put("ignition", fix.getBoolean("ignition"));
							data.put("speed", fix.getInt("speed"));
							data.put("rpm", fix.getInt("rpm"));
							data.put("odometer", fix.getLong("odometer"));
							data.put("hourmeter", fix.getLong("hourmeter"));
							data.put("identifier", fix.getString("identifier"));
							data.put("license", fix.getString("license"));
							data.put("brand", fix.getString("brand"));
							data.put("model", fix.getString("model"));
							data.put("movement", fix.getInt("movement"));
							data.put("gps_state", fix.getInt("gps_state"));
							data.put("longitude", fix.getDouble("longitude"));
							data.put("latitude", fix.getDouble("latitude"));
							// Optional fields are written only when present, so their columns stay
							// unset on the inserted row rather than receiving a default.
							if (fix.has("altitude"))
								data.put("altitude", fix.getInt("altitude"));
							data.put("direction", fix.getInt("direction"));
							data.put("pwr_state", fix.getInt("pwr_state"));
							data.put("supply", fix.getDouble("supply"));
							if (fix.has("percent"))
								data.put("percent", fix.getInt("percent"));
							data.put("gsm_state", fix.getInt("gsm_state"));
							data.put("signal", fix.getInt("signal"));
							// "reference" gates "ref_color" and "ref_elapse": when it is present
							// they are read too, and a missing one throws JSONException and aborts
							// the whole batch.
							if (fix.has("reference"))
							{
								data.put("reference", fix.getString("reference"));
								data.put("ref_color", fix.getInt("ref_color"));
								data.put("ref_elapse", fix.getInt("ref_elapse"));
							}
							data.put("daily_max_spd", fix.getInt("daily_max_spd"));
							data.put("daily_avg_spd", fix.getDouble("daily_avg_spd"));
							data.put("daily_odo", fix.getInt("daily_odo"));
							data.put("daily_hour", fix.getInt("daily_hour"));
							// Same pairing rule: "driver" requires "drv_elapse", and
							// "drv_reference" below requires "drv_color".
							if (fix.has("driver"))
							{
								data.put("driver", fix.getString("driver"));
								data.put("drv_elapse", fix.getLong("drv_elapse"));
							}
							if (fix.has("drv_reference"))
							{
								data.put("drv_reference", fix.getString("drv_reference"));
								data.put("drv_color", fix.getInt("drv_color"));
							}
							data.put("block", fix.getInt("block"));
							if (fix.has("block_status"))
								data.put("block_status", fix.getInt("block_status"));
							last.add(data);
						}

						// Atualiza as informacoes na base de dados.
						int deleted = 0;
						int inserted = 0;
						if ( last.size() > 0 )
						{
							final ContentValues[] array = new ContentValues[last.size()];
							last.toArray(array);
							// The table is wiped only when at least one record was parsed, so an
							// empty array "[]" keeps the previous rows; delete and bulkInsert are
							// two separate calls, so a failure between them can leave the table
							// empty.
							deleted += getContext().getContentResolver().delete(RastreamentoContract.LastUpdateColumns.contentUri, null, null);
							inserted += getContext().getContentResolver().bulkInsert(RastreamentoContract.LastUpdateColumns.contentUri, array);
						}//end if
						Log.d(TAG, "sync complete. " + inserted + " inserted," + deleted + " deleted");

						// Retorna cursor para a base de dados atualizada.
						final Uri uriFix = RastreamentoContract.LastUpdateColumns.uriForId(0L);
						return getContext().getContentResolver().query(uriFix, null, null,
							null, null);
					}//end if
				}//end if
			}//end if
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// getMessage may be null; the exception itself is also passed for the stack trace.
			Log.d(TAG, e.getMessage(), e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, "IOException error ", e);
		}
		finally
		{
			// Disconnect runs before the reader is closed; closing afterwards may still throw,
			// which is only logged.
			if (connection != null) connection.disconnect();
			if (reader != null)
			{
				try { reader.close(); }
				catch (IOException e)
				{
					e.printStackTrace();
					Log.d(TAG, "error closing reader ", e);
				}//end try
			}//end if
		}//end try
		return null;
	}//end loadInBackground

	/** Forca o carregamento ao iniciar o carregador. **/
	@Override
	protected void onStartLoading() { super.onStartLoading(); forceLoad(); }
}
