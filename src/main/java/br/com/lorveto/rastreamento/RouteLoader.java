package br.com.lorveto.rastreamento;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Encapsula o processamento assincrono da rotina de requisicao do servico web de consulta de rota.
 * E executado em uma thread de background para evitar qualquer tipo de problema com a responsividade
 * da interface.
 **/
class RouteLoader extends AsyncTaskLoader<String>
{
	/** Label identificador de eventos de log. */
	private static final String TAG
		= "TRACKAPP-" + RouteLoader.class.getSimpleName();
	/** Parametros da consulta de rota. */
	private final String vehicle, day, month, year;

	/** Construtor padrao. **/
	RouteLoader(final Context context, String vehicle, int year, int month, int day)
	{
		super(context);
		this.vehicle = vehicle;
		// Date parts are sent as plain decimal text with no zero padding, e.g. month 3 becomes
		// "3", not "03".
		this.year = Integer.toString(year);
		this.month = Integer.toString(month);
		this.day = Integer.toString(day);
	}

	/**
	 * Rotina de processamento assincrono. Descarrega do servidor a rota do veiculo no dia informado.
	 * @return Resposta do servidor com a rota, ou null em caso de falha.
	 **/
	@Override
	public String loadInBackground()
	{
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try
		{
			// Processa URL do servico.
			final Uri.Builder builder = Uri.parse("https://tracking.example/app/route").buildUpon()
				.appendQueryParameter("usr", MainActivity.USR).appendQueryParameter("app", MainActivity.APP)
				.appendQueryParameter("vhcl", this.vehicle).appendQueryParameter("day", this.day)
				.appendQueryParameter("month", this.month).appendQueryParameter("year", this.year);
			final Uri uri = builder.build();
			connection = (HttpURLConnection)new URL(uri.toString()).openConnection();
			// Shorter 3 s timeouts than the last-update loader; a timeout surfaces as IOException
			// and ends in null.
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			final int response = connection.getResponseCode();
			// Non-200 codes are turned into IOException so they share the logging path below and
			// yield null.
			if (response != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP error code: " + response);
			final InputStream stream = connection.getInputStream();
			if (stream != null)
			{
				// Processa o arquivo de saida recebido.
				final StringBuilder sb = new StringBuilder();
				String line = null;
				reader = new BufferedReader(new InputStreamReader(stream));
				while ((line = reader.readLine()) != null) sb.append(line);
				// The body is returned as raw text without parsing; an empty body is treated as
				// failure and yields null.
				if (sb.length() != 0) return sb.toString();
			}//end if
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, "IOException error ", e);
		}
		finally
		{
			// Cleanup runs on every path, including the early return of the response body.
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
