select p.id, p.startPosRecId, s.logId, s.dateTime, p.endPosRecId, e.logId, e.dateTime,
ty.value, de.value, tr.fstValue, tr.sndValue, tz.value
from {prefix}JourneyStop p
left join {prefix}PositionRecord s on s.id = p.startPosRecId
left join {prefix}PositionRecord e on e.id = p.endPosRecId
left join {prefix}JourneyStopAttribute ty on ty.journeyStopId = p.id and ty.name = 'type'
left join {prefix}JourneyStopAttribute de on de.journeyStopId = p.id and de.name = 'description'
left join {prefix}JourneyStopAttribute tz on tz.journeyStopId = p.id and tz.name = 'timeZone'
left join {prefix}JourneyStopAttributePair tr on tr.journeyStopId = p.id and tr.name = 'timeRate'
where s.logId = {posLogId} or e.logId = {posLogId}
order by s.dateTime, p.id
