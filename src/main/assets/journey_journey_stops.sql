select js.journeyId, js.journeyStopId
from {prefix}JourneyJourneyStop js
join {prefix}JourneyStop p on p.id = js.journeyStopId
left join {prefix}PositionRecord s on s.id = p.startPosRecId
left join {prefix}PositionRecord e on e.id = p.endPosRecId
where s.logId = {posLogId} or e.logId = {posLogId}
order by s.dateTime, p.id
