select 'journeyLeg_' || l.id as name, l.id as id,
cast(strftime('%s', s.dateTime) as integer) as startDateTime,
cast(strftime('%s', e.dateTime) as integer) as endDateTime,
strftime('%H:%M', s.dateTime, 'localtime') as startTime,
strftime('%H:%M', e.dateTime, 'localtime') as endTime,
cast(sc.latitude as text) as startLat, cast(sc.longitude as text) as startLong,
cast(ec.latitude as text) as endLat, cast(ec.longitude as text) as endLong,
cast(round(ifnull(cast(s.distance as real), 0) * {distanceConversionFactor}, 1) as text) as startOdometer,
cast(round(ifnull(cast(e.distance as real), 0) * {distanceConversionFactor}, 1) as text) as endOdometer,
st.value as startTag, et.value as endTag,
cast(ifnull(cast(l.distance as real), 0) * {distanceConversionFactor} as text) as distance,
cast(round(ifnull(cast(l.averageSpeed as real), 0) * {speedConversionFactor}, 1) as text) as averageSpeed,
ty.value as type, us.value as use_, de.value as description,
dr.fstValue as distanceRateName, dr.sndValue as distanceRateValue,
tr.fstValue as timeRateName, tr.sndValue as timeRateValue
from {prefix}JourneyJourneyLeg jl
join {prefix}JourneyLeg l on l.id = jl.journeyLegId
join {prefix}PositionRecord s on s.id = l.startPosRecId
join {prefix}PositionRecord e on e.id = l.endPosRecId
join {prefix}LatLongCoords sc on sc.pointId = s.positionId
join {prefix}LatLongCoords ec on ec.pointId = e.positionId
left join {prefix}PositionTag st on st.positionId = s.positionId
left join {prefix}PositionTag et on et.positionId = e.positionId
left join {prefix}JourneyLegAttribute ty on ty.journeyLegId = l.id and ty.name = 'type'
left join {prefix}JourneyLegAttribute us on us.journeyLegId = l.id and us.name = 'use'
left join {prefix}JourneyLegAttribute de on de.journeyLegId = l.id and de.name = 'description'
left join {prefix}JourneyLegAttributePair dr on dr.journeyLegId = l.id and dr.name = 'distanceRate'
left join {prefix}JourneyLegAttributePair tr on tr.journeyLegId = l.id and tr.name = 'timeRate'
where jl.journeyId = {journeyId}
union all
select 'journeyStop_' || p.id, p.id,
cast(strftime('%s', s.dateTime) as integer),
cast(strftime('%s', e.dateTime) as integer),
strftime('%H:%M', s.dateTime, 'localtime'),
strftime('%H:%M', e.dateTime, 'localtime'),
cast(sc.latitude as text), cast(sc.longitude as text),
cast(ec.latitude as text), cast(ec.longitude as text),
cast(round(ifnull(cast(s.distance as real), 0) * {distanceConversionFactor}, 1) as text),
cast(round(ifnull(cast(e.distance as real), 0) * {distanceConversionFactor}, 1) as text),
st.value, et.value,
null, null,
ty.value, null, de.value,
null, null,
tr.fstValue, tr.sndValue
from {prefix}JourneyJourneyStop js
join {prefix}JourneyStop p on p.id = js.journeyStopId
join {prefix}PositionRecord s on s.id = p.startPosRecId
join {prefix}PositionRecord e on e.id = p.endPosRecId
join {prefix}LatLongCoords sc on sc.pointId = s.positionId
join {prefix}LatLongCoords ec on ec.pointId = e.positionId
left join {prefix}PositionTag st on st.positionId = s.positionId
left join {prefix}PositionTag et on et.positionId = e.positionId
left join {prefix}JourneyStopAttribute ty on ty.journeyStopId = p.id and ty.name = 'type'
left join {prefix}JourneyStopAttribute de on de.journeyStopId = p.id and de.name = 'description'
left join {prefix}JourneyStopAttributePair tr on tr.journeyStopId = p.id and tr.name = 'timeRate'
where js.journeyId = {journeyId}
order by startDateTime, endDateTime, name
