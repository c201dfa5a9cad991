/*
 * Runs each due "PRC" task schedule by calling AgrupadorProgramacaoCarga.agruparProgramacao with
 * the settings parsed from that schedule. In the same transaction it reloads the schedule entity,
 * stamps DHEXECUCAO and stores the computed DHPROXEXEC. A failed transaction is retried only while
 * the failing attempt changed the size of the config's black list. One low-priority session serves
 * all schedules.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.AgrupadorProgramacaoCarga;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.FinalWrapper;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgrupadorProgramacaoCargaJobBean
		implements SessionBean
{
	private SessionContext ctx;

	public void ejbActivate( )
			throws EJBException, RemoteException
	{

	}

	public void ejbPassivate( )
			throws EJBException, RemoteException
	{

	}

	public void ejbRemove( )
			throws EJBException, RemoteException
	{

	}

	public void onSchedule( )
			throws Exception
	{

		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> agendamentosTarefa = null;
		Timestamp dtAtual = new Timestamp( System.currentTimeMillis( ) );

		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try
		{
			hnd = JapeSession.open( );
			hnd.setPriorityLevel( JapeSession.LOW_PRIORITY );

			StringBuffer whereBuf = new StringBuffer( );

			whereBuf.append( " this.TIPOAGE = ? " );
			whereBuf.append( " AND (this.ATIVO IS NULL OR this.ATIVO = 'S') " );
			whereBuf.append( " AND (this.DHEXECUCAO IS NULL OR this.DHEXECUCAO < ?) " );
			// A schedule with no DHEXECUCAO or no DHPROXEXEC counts as due.
			whereBuf.append( " AND (this.DHPROXEXEC IS NULL OR this.DHPROXEXEC <= ?) " );

			agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO( new FinderWrapper( "AgendamentoTarefa", whereBuf.toString( ), new Object[] {"PRC", dtAtual, dtAtual} ) );

			for ( final DynamicVO transientVO : agendamentosTarefa )
			{
				final FinalWrapper<Boolean> doItAgain = new FinalWrapper<>( );
				doItAgain.setWrapperReference( Boolean.TRUE );
				// The config is created once per schedule, outside the retry loop, so its black
				// list carries over between attempts.
				final AgrupadorProgramacaoCarga.AgrupadorPPLConfig config = new AgrupadorProgramacaoCarga.AgrupadorPPLConfig( );
				while ( doItAgain.getWrapperReference( ) )
				{
					// Size taken before the attempt and compared after a failure.
					int blackListSize = config.getBlackListSize( );
					try
					{
						hnd.execWithTX( new JapeSession.TXBlock( )
						{
							public void doWithTx( )
									throws Exception
							{
								// Settings are parsed again from the same finder VO on every
								// attempt.
								config.parseConfigFromVO( transientVO );
								AgrupadorProgramacaoCarga.agruparProgramacao( dwfFacade, config );

								// The schedule is reloaded as a persistent entity so that
								// setValueObject writes the new times in this transaction.
								PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey( "AgendamentoTarefa", (EntityPrimaryKey)transientVO.getPrimaryKey( ) );
								DynamicVO persistentVO = (DynamicVO)entity.getValueObject( );

								Timestamp ultimaExecucao = new Timestamp( System.currentTimeMillis( ) );
								Timestamp proximaExecucao = AgendamentoTarefaHelper.getProximoDisparo( persistentVO, ultimaExecucao );

								persistentVO.setProperty( "DHEXECUCAO", ultimaExecucao );
								persistentVO.setProperty( "DHPROXEXEC", proximaExecucao );

								entity.setValueObject( (EntityVO)persistentVO );
								persistentVO = (DynamicVO)entity.getValueObject( );

								// Cleared only after every step above succeeds.
								doItAgain.setWrapperReference( Boolean.FALSE );
							}
						} );
					}
					catch ( Exception ignored )
					{
						// A changed size, such as 2 before and 3 after, triggers another attempt.
						// An unchanged size stops the retries and leaves the schedule times
						// untouched, so the schedule stays due for the next call.
						doItAgain.setWrapperReference( blackListSize != config.getBlackListSize( ) );
						ignored.printStackTrace( );
					}
				}
			}
		}
		catch ( Exception e )
		{
			MGEModelException.throwMe( e );
		}
		finally
		{
			JapeSession.close( hnd );
		}

	}

	@Override
	public void setSessionContext( SessionContext ctx )
			throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}
}
